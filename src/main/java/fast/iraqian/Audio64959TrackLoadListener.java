package fast.iraqian;

/**
 * Receives a live stream's status for Audio64959's track info, and remembers a stream that failed.
 */
final class Audio64959TrackLoadListener implements ItemErrorCallback {

    final Audio64959 activity;
    final AudioItem item;

    Audio64959TrackLoadListener(final Audio64959 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(final TrackMetadata metadata) {
        // Success goes through showTrackInfo, and only errors are handled here.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(final String streamUri, final int code) {
        // Only codes -3 and -1 mark the stream as failed, so it is not fetched again.
        if (code == -3 || code == -1) {
            activity.lastBadStreamUri = streamUri;
        }
    }
}
