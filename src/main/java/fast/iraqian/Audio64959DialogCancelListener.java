package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling Audio64959's track info dialog: the dialog is no longer showing.
 */
final class Audio64959DialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio64959 activity;

    Audio64959DialogCancelListener(final Audio64959 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling does not go through the OK click listener, so both listeners clear this flag.
        activity.showingTrackInfo = false;
    }
}
