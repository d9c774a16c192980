/*
 * Copies the audio service's position to the seek bar and the time label. It reposts
 * activity.progressUpdater a second later while playback continues.
 */
package fast.iraqian;

final class Audio64953ProgressUpdater implements Runnable {
    final Audio64953 activity;

    Audio64953ProgressUpdater(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no service or no seek bar, the run does nothing and posts nothing, which ends the
        // ticker.
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int pos = this.activity.audioService.getCurrentPosition();
                // A position of -1 sets the bar to -1 and shows 0:00.
                if (pos != -1) {
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setCurrentTime("0:00");
                }
                // Each run schedules the next one only while playing, so pausing or stopping halts
                // updates after one more run.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
                    return;
                }
                return;
            }
        }
    }
}
