package fast.iraqian;

/**
 * Applies the loaded info, shows dialog 2, then asks to load the item by its id.
 */
final class PlayItemRunnable implements Runnable {
    final Audio64953 activity;
    final AudioItem item;
    final TrackMetadata result;

    PlayItemRunnable(Audio64953 activity, AudioItem item, TrackMetadata result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio64953.applyTrackInfo(this.activity, this.item, this.result);
        Audio64953.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Audio64953.requestItemLoad(this.activity, this.item.getId());
    }
}
