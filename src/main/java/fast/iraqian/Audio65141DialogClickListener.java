package fast.iraqian;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when any dialog button is pressed, whichever button it was.
 */
final class Audio65141DialogClickListener implements DialogInterface.OnClickListener {
    final Audio65141 player;

    Audio65141DialogClickListener(Audio65141 player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The code that shows dialog 2 sets this flag to true first.
        this.player.showingTrackInfo = false;
    }
}
