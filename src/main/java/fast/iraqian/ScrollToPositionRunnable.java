/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY as it stands when the
 * run happens.
 */
package fast.iraqian;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio64948 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio64948 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
