/*
 * Turns user drags on the seek bar into seeks and time-label updates. Changes that do not come
 * from the user, such as updates from the progress updater, are ignored, so they never trigger a
 * seek.
 */
package fast.iraqian;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio64948 audio;

    SeekBarListener(final Audio64948 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int value, final boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // The label follows the drag in every case, but the service seeks only while this
            // screen's playlist is the one playing.
            if (audio.isPlayingOurPlaylist()) {
                audio.audioService.seekTo(value);
            }
            audio.setTimeCurrent(TimeFormatter.format(value));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) { }
}
