package fast.iraqian;

/**
 * Audio64957's seek-bar tick: shows the service's position and runs again a second later while
 * the service plays.
 */
final class Audio64957ProgressUpdater implements Runnable {

    final Audio64957 activity;

    Audio64957ProgressUpdater(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This ends the tick loop without rescheduling when the service or the seek bar is gone.
        if (activity.audioService == null || activity.seekBar == null) {
            return;
        }
        final int position = activity.audioService.getCurrentPosition();
        // -1 (unknown) still goes to the seek bar, but the label shows "0:00".
        activity.seekBar.setProgress(position);
        activity.setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Rescheduling stops once playback stops, and this runnable does not post itself again
        // after that.
        if (activity.audioService.isPlaying()) {
            activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
        }
    }
}
