/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package fast.iraqian;

import android.widget.Toast;

final class Audio64953TrackInfoErrorNotifier implements Runnable {
    final Audio64953 activity;

    Audio64953TrackInfoErrorNotifier(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
