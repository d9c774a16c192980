package fast.iraqian;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's saved scroll offset; posted so it runs after layout.
 */
final class Audio64959ScrollToPositionRunnable implements Runnable {

    final Audio64959 activity;
    final ScrollView scrollView;

    Audio64959ScrollToPositionRunnable(final Audio64959 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Only the vertical offset is restored, and x is always 0. The offset is read when this
        // runs.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
