package fast.iraqian;

import android.widget.Toast;

/**
 * Closes Audio64957's progress dialog and says the track info could not be had (no track chosen).
 */
final class Audio64957TrackInfoErrorNotifier implements Runnable {

    final Audio64957 activity;

    Audio64957TrackInfoErrorNotifier(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The progress dialog is closed before the toast, and no track info dialog follows.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
