/*
 * Turns user drags of the Audio64955 seek bar into seeks and time-text updates. Progress set from
 * code arrives with fromUser false and is ignored.
 */
package fast.iraqian;

import android.widget.SeekBar;

final class Audio64955SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio64955 audio;

    Audio64955SeekBarListener(Audio64955 audio) {
        this.audio = audio;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.audio.audioService != null) {
            // A seek happens only when this screen's playlist is the one playing, but the time
            // text follows the drag in either case.
            if (this.audio.isPlayingThisPlaylist())
                this.audio.audioService.seekTo(progress);
            this.audio.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
