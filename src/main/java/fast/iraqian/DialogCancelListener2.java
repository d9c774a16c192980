package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling the info dialog clears showingTrackInfo so it is not shown again.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio64955 audio;

    DialogCancelListener2(Audio64955 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
