/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info message.
 */
package fast.iraqian;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio64948 activity;

    TrackInfoErrorNotifier(Audio64948 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
