/*
 * Turns user drags on the seek bar into seeks on the playback service and updates the time label
 * to match.
 */
package fast.iraqian;

import android.widget.SeekBar;

final class Audio65140SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio65140 player;

    Audio65140SeekBarListener(Audio65140 player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is ignored here.
        if (fromUser && this.player.audioService != null) {
            // The label follows the drag even when no playlist is playing; only the seek is
            // skipped.
            if (this.player.isPlayingPlaylist()) {
                this.player.audioService.seekTo(progress);
            }
            this.player.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
