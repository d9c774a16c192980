package fast.iraqian;

import android.view.View;

/**
 * Audio64957's blink step for ProgressTimer: each run shows or hides the current time in turn.
 */
final class Audio64957VisibilityToggler implements Runnable {

    final Audio64957 activity;

    Audio64957VisibilityToggler(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // No view means no flip, so the blink phase holds until the view exists.
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(activity.blinkOn ? View.VISIBLE : View.INVISIBLE);
            activity.blinkOn = !activity.blinkOn;
        }
    }
}
