package fast.iraqian;

import android.widget.Toast;

/**
 * Closes Audio64959's "getting track info" dialog when there is no track to look up.
 */
final class Audio64959TrackInfoErrorNotifier implements Runnable {

    final Audio64959 activity;

    Audio64959TrackInfoErrorNotifier(final Audio64959 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The progress dialog is closed before the toast, and no track info dialog follows.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
