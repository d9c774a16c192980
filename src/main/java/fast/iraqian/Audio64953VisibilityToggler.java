package fast.iraqian;

import android.view.View;

/**
 * Each run flips blinkOn and shows or hides the time label by it, so repeated runs
 * make the time label blink.
 */
final class Audio64953VisibilityToggler implements Runnable {
    final Audio64953 activity;

    Audio64953VisibilityToggler(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no time view, blinkOn is not flipped, so the blink phase pauses until the view
        // exists.
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkOn) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipped after use, so each run shows the state blinkOn held when it started.
            this.activity.blinkOn = !this.activity.blinkOn;
        }
    }
}
