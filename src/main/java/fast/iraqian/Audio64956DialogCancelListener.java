/*
 * Cancelling the dialog clears Audio64956's showingTrackInfo flag, so the screen no longer treats
 * the track info as shown.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64956DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio64956 audio;

    Audio64956DialogCancelListener(Audio64956 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
