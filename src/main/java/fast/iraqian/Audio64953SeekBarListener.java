/*
 * Acts only on drags made by the user. The time label follows the drag whenever a service is
 * bound, but the service seeks only when the activity's playlist is active.
 */
package fast.iraqian;

import android.widget.SeekBar;

final class Audio64953SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio64953 activity;

    Audio64953SeekBarListener(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
        // Calls to setProgress from code report fromUser false, so this listener skips them.
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlaylistActive()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar arg0) {
    }
}
