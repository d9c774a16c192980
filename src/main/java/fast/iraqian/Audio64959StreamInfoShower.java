package fast.iraqian;

/**
 * Shows a live stream's status in Audio64959's track info dialog, on the UI thread.
 */
final class Audio64959StreamInfoShower implements Runnable {

    final Audio64959 activity;
    final AudioItem item;
    final TrackMetadata metadata;

    Audio64959StreamInfoShower(final Audio64959 activity, final AudioItem item, final TrackMetadata metadata) {
        this.activity = activity;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two never stand together.
        activity.removeDialog(3);
        activity.setTrackInfo(item, metadata);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
