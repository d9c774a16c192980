/*
 * Updates the Audio64956 seek bar and current-time text from the service position each run. It
 * schedules the screen's progressUpdater again one second later only while playback continues, so
 * it stops on pause or stop.
 */
package fast.iraqian;

final class Audio64956ProgressUpdater implements Runnable {

    final Audio64956 audio;

    Audio64956ProgressUpdater(Audio64956 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getCurrentPosition();
                // A position of -1 still reaches the seek bar, but the time text falls back to
                // 0:00.
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setTimeCurrent("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            }
        }
    }
}
