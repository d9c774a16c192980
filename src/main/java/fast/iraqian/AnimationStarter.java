/*
 * Starts an animation on a view at a later time, holding the view only weakly so a pending run
 * does not keep it alive. The run does nothing if the view was collected, is GONE, or the
 * animation is null.
 */
package fast.iraqian;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View view = viewRef.get();
        if (view == null || animation == null) return;
        if (view.getVisibility() == View.GONE) return;
        view.startAnimation(animation);
    }

}
