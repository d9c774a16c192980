package fast.iraqian;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled with back or an outside touch.
 */
final class Audio65140DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio65140 player;

    Audio65140DialogCancelListener(Audio65140 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Back or an outside touch does not call the click listener, so the flag is cleared here
        // as well.
        this.player.showingTrackInfo = false;
    }
}
