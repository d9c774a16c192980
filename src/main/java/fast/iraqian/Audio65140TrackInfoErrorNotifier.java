/*
 * Reports a failed track-info load: it removes loading dialog 3 and shows a long toast with the
 * failure message.
 */
package fast.iraqian;

import android.widget.Toast;

final class Audio65140TrackInfoErrorNotifier implements Runnable {
    final Audio65140 player;

    Audio65140TrackInfoErrorNotifier(Audio65140 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
