package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling Audio64959's track info dialog: the dialog is no longer showing.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio64959 activity;

    TrackInfoCancelListener(final Audio64959 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
