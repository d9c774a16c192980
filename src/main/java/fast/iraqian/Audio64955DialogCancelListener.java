/*
 * Clears the Audio64955 screen's showingTrackInfo flag when the dialog it is attached to is
 * cancelled, for example with the back key.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64955DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio64955 audio;

    Audio64955DialogCancelListener(Audio64955 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
