package fast.iraqian;

/**
 * Each run flips blinkOn; values 0 and 4 are View.VISIBLE and View.INVISIBLE, so repeated runs
 * make the time label blink.
 */
final class Audio64953VisibilityToggler implements Runnable {
    final Audio64953 activity;

    Audio64953VisibilityToggler(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkOn) {
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            this.activity.blinkOn = !this.activity.blinkOn;
        }
    }
}
