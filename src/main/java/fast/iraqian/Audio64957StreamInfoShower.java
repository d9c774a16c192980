package fast.iraqian;

/**
 * Shows a live stream's status in Audio64957's track info dialog, in place of the progress dialog.
 */
final class Audio64957StreamInfoShower implements Runnable {

    final Audio64957 activity;
    final AudioItem item;
    final TrackMetadata metadata;

    Audio64957StreamInfoShower(final Audio64957 activity, final AudioItem item, final TrackMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two never stand together.
        activity.removeDialog(3);
        activity.applyTrackMetadata(item, metadata);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
