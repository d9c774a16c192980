/*
 * Stops a pending track-info load when its loading dialog is cancelled: the loader is cancelled,
 * the loader and the pending item are cleared, and dialog 3 is removed.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio65141LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio65141 player;

    Audio65141LoadCancelListener(Audio65141 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no loader set, nothing happens.
        if (this.player.infoLoader != null) {
            this.player.infoLoader.cancel(true);
            this.player.infoLoader = null;
            this.player.gettingTrackInfoItem = null;
            this.player.removeDialog(3);
        }
    }
}
