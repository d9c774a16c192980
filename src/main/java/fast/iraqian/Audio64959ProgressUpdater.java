package fast.iraqian;

/**
 * Moves Audio64959's seek bar and current time to the service's position once a second while
 * playing.
 */
final class Audio64959ProgressUpdater implements Runnable {

    final Audio64959 audio;

    Audio64959ProgressUpdater(final Audio64959 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // This ends the tick loop without rescheduling when the service or the seek bar is gone.
        if (audio.audioService == null || audio.seekBar == null) {
            return;
        }
        final int position = audio.audioService.getCurrentPosition();
        // Position -1 is unknown: the label shows "0:00".
        audio.seekBar.setProgress(position);
        audio.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Rescheduling stops once playback stops, and this runnable does not post itself again
        // after that.
        if (audio.audioService.isPlaying()) {
            audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
        }
    }
}
