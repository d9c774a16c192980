package fast.iraqian;

import android.widget.SeekBar;

/**
 * Seeks Audio64959's player when the user drags the seek bar.
 */
final class Audio64959SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio64959 audio;

    Audio64959SeekBarListener(final Audio64959 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int value, final boolean fromUser) {
        // Only user drags act; programmatic updates would otherwise loop back into seeking.
        if (fromUser && audio.audioService != null) {
            // Seeking only for this screen's playlist keeps a drag from moving another playlist's
            // track.
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(value);
            }
            audio.setCurrentTime(TimeFormatter.format(value));
        }
    }

    /**
     * This is empty because every user change already seeks, so nothing waits for the drag to end.
     */
    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) { }
}
