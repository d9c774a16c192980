/*
 * Runs these steps in order: remove dialog 3, copy the result into the activity through
 * applyTrackMetadata, set showingTrackInfo, then call showDialog(2). The flag is therefore already
 * true when the show is requested.
 */
package fast.iraqian;

/**
 * Applies the loaded info and shows dialog 2.
 */
final class Audio64953StreamInfoShower implements Runnable {
    final Audio64953 activity;
    final AudioItem item;
    final TrackMetadata result;

    Audio64953StreamInfoShower(Audio64953 activity, AudioItem item, TrackMetadata result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.applyTrackMetadata(this.item, this.result);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
