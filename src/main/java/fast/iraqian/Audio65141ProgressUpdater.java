/*
 * Copies the playback service's position to the seek bar and elapsed-time label, and keeps running
 * once a second while playback goes on.
 */
package fast.iraqian;

final class Audio65141ProgressUpdater implements Runnable {
    final Audio65141 audio;

    Audio65141ProgressUpdater(Audio65141 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService == null) {
            return;
        }
        if (this.audio.seekBar == null) {
            return;
        }
        int position = this.audio.audioService.getCurrentPosition();
        // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of a
        // formatted time.
        if (position != -1) {
            this.audio.seekBar.setProgress(position);
            this.audio.setCurrentTimeText(TimeFormatter.format(position));
        } else {
            this.audio.seekBar.setProgress(position);
            this.audio.setCurrentTimeText("0:00");
        }
        // Re-schedules itself every second while playback continues.
        if (this.audio.audioService.isPlaying()) {
            this.audio.seekBar.postDelayed(this.audio.seekUpdater, 1000L);
        }
    }
}
