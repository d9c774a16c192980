package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling the info dialog clears showingTrackInfo so it is not shown again.
 */
final class SecondaryDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio64956 audio;

    SecondaryDialogCancelListener(Audio64956 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
