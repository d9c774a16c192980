package fast.iraqian;

/**
 * Shows Audio64957's track info dialog with the title and description only, when the track's
 * tags could not be read.
 */
final class Audio64957TrackInfoUpdater implements Runnable {

    final Audio64957 activity;
    final AudioItem item;

    Audio64957TrackInfoUpdater(final Audio64957 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        // With both fields cleared, a later cancel of dialog 3 finds no task to stop.
        activity.pendingItem = null;
        activity.infoTask = null;
        // Without metadata only the title and description are filled; the other fields are emptied.
        activity.applyTrackMetadata(item, null);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
