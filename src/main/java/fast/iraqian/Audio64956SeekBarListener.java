/*
 * Maps user drags of the Audio64956 seek bar to seeks and time-text updates. Changes made from
 * code come with fromUser false and are skipped.
 */
package fast.iraqian;

import android.widget.SeekBar;

final class Audio64956SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio64956 audio;

    Audio64956SeekBarListener(Audio64956 audio) {
        this.audio = audio;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.audio.audioService != null) {
            // Only a playlist that is currently playing gets seeked; the time text follows the
            // drag regardless.
            if (this.audio.isPlayingThisPlaylist())
                this.audio.audioService.seekTo(progress);
            this.audio.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
