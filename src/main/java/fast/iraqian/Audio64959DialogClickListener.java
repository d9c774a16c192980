package fast.iraqian;

import android.content.DialogInterface;

/**
 * The OK button of Audio64959's track info dialog: the dialog is no longer showing.
 */
final class Audio64959DialogClickListener implements DialogInterface.OnClickListener {

    final Audio64959 activity;

    Audio64959DialogClickListener(final Audio64959 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Pressing the button does not call the cancel listener, so the flag is cleared here as
        // well.
        activity.showingTrackInfo = false;
    }
}
