package fast.iraqian;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when any dialog button is pressed, whatever the button.
 */
final class Audio65140DialogClickListener implements DialogInterface.OnClickListener {
    final Audio65140 player;

    Audio65140DialogClickListener(Audio65140 player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is ignored, so every button ends the track info display the same way.
        this.player.showingTrackInfo = false;
    }
}
