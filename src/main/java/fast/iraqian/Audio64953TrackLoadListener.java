/*
 * Passes the results of one item's info load to the activity. Loaded data goes to postTrackInfo
 * together with the item given at construction. Errors can update lastBadStreamUri.
 */
package fast.iraqian;

final class Audio64953TrackLoadListener implements ItemErrorCallback {
    final Audio64953 activity;
    final AudioItem item;

    Audio64953TrackLoadListener(Audio64953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata data) {
        // The item is fixed at construction, so each listener instance serves exactly one item.
        this.activity.postTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -3 and -1 keep the stream URI as lastBadStreamUri; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadStreamUri = streamUri;
                return;
            default:
                return;
        }
    }
}
