package fast.iraqian;

import android.widget.ScrollView;

/**
 * Puts Audio64957's track info back at its saved scroll offset; posted so it runs after layout.
 */
final class Audio64957ScrollToPositionRunnable implements Runnable {

    final Audio64957 activity;
    final ScrollView scrollView;

    Audio64957ScrollToPositionRunnable(final Audio64957 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Only the vertical offset is restored, and x is always 0. The offset is read when this
        // runs, not when it is posted.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
