package fast.iraqian;

/**
 * Receives track load results; errors with status -3 or -1 keep the stream uri for later use.
 */
final class Audio64955TrackLoadListener implements ItemErrorCallback {
    final Audio64955 audio;
    final AudioItem item;

    Audio64955TrackLoadListener(Audio64955 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata info) {
        // The result is paired with the item given at construction, whatever uri the loader used.
        this.audio.postTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String streamUri, int status) {
        switch (status) {
            // Only these two statuses store the stream uri; other statuses leave lastBadStreamUri unchanged.
            case -3:
            case -1:
                this.audio.lastBadStreamUri = streamUri;
                break;
            default:
                break;
        }
    }
}
