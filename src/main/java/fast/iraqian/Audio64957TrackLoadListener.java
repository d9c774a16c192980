package fast.iraqian;

/**
 * Receives a live stream's status for Audio64957's track info; a stream that failed is remembered
 * so it is not fetched again.
 */
final class Audio64957TrackLoadListener implements ItemErrorCallback {

    final Audio64957 activity;
    final AudioItem item;

    Audio64957TrackLoadListener(final Audio64957 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(final TrackMetadata metadata) {
        // Success goes through postTrackInfo, and only errors are handled in this class.
        activity.postTrackInfo(item, metadata);
    }

    @Override
    public void onError(final String streamUri, final int code) {
        // Only codes -1 and -3 mark the stream as bad.
        if (code == -1 || code == -3) {
            activity.lastBadStreamUri = streamUri;
        }
    }
}
