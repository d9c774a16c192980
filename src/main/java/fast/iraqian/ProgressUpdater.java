/*
 * Copies the service's playback position into the seek bar and the current-time label, then
 * reposts itself every second while playback continues. It stops when there is no service or no
 * seek bar.
 */
package fast.iraqian;

final class ProgressUpdater implements Runnable {

    final Audio64948 audio;

    ProgressUpdater(final Audio64948 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.audioService == null) return;
        if (audio.seekBar == null) {
            return;
        }
        final int position = audio.audioService.getCurrentPosition();
        // A position of -1 still sets the progress to -1 but shows "0:00" instead of a formatted
        // time.
        if (position != -1) {
            audio.seekBar.setProgress(position);
            audio.setTimeCurrent(TimeFormatter.format(position));
        } else {
            audio.seekBar.setProgress(position);
            audio.setTimeCurrent("0:00");
        }
        if (audio.audioService.isPlaying()) {
            // The runnable reposted is the one stored in audio.progressUpdater, and posting stops
            // once isPlaying returns false.
            audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
        }
    }

}
