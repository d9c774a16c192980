package fast.iraqian;

import android.content.DialogInterface;

/**
 * OK on Audio64957's track info dialog: the dialog is no longer shown.
 */
final class Audio64957DialogClickListener implements DialogInterface.OnClickListener {

    final Audio64957 activity;

    Audio64957DialogClickListener(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Pressing the button does not call the cancel listener, so the flag is cleared here as
        // well.
        activity.showingTrackInfo = false;
    }
}
