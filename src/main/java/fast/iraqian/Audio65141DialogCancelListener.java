package fast.iraqian;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the info dialog is cancelled with back or an outside touch.
 */
final class Audio65141DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio65141 player;

    Audio65141DialogCancelListener(Audio65141 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Pairs with the click listener, so both a cancel and a button press clear the flag.
        this.player.showingTrackInfo = false;
    }
}
