package fast.iraqian;

import android.widget.SeekBar;

/**
 * Audio64957's seek bar: a drag by the user seeks the service when it plays this screen's playlist.
 */
final class Audio64957SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio64957 activity;

    Audio64957SeekBarListener(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only user drags act; the label follows the drag even for another playlist.
        if (fromUser && activity.audioService != null) {
            // Seeking only while this screen's playlist plays keeps a drag from moving another
            // playlist's track.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setTimeCurrent(TimeFormatter.format(progress));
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
