package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling Audio64957's track info dialog: the dialog is no longer shown.
 */
final class Audio64957DialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio64957 activity;

    Audio64957DialogCancelListener(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling does not go through the OK click listener, so both listeners clear this flag.
        activity.showingTrackInfo = false;
    }
}
