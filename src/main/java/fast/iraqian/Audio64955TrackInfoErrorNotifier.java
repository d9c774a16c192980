/*
 * When run, removes dialog 3 from the held Audio64955 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package fast.iraqian;

import android.widget.Toast;

final class Audio64955TrackInfoErrorNotifier implements Runnable {

    final Audio64955 audio;

    Audio64955TrackInfoErrorNotifier(Audio64955 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
