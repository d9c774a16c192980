/*
 * Scrolls the given ScrollView to x 0 and the activity's stored trackInfoScrollY at the time it
 * runs.
 */
package fast.iraqian;

import android.widget.ScrollView;

final class Audio64953ScrollToPositionRunnable implements Runnable {
    final Audio64953 activity;
    final ScrollView scrollView;

    Audio64953ScrollToPositionRunnable(Audio64953 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
