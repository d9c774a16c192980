package fast.iraqian;

/**
 * Forwards loaded track metadata to the player and records the stream URI for error codes -1 and
 * -3.
 */
final class Audio65141TrackLoadListener implements ItemErrorCallback {
    final AudioItem item;
    final Audio65141 player;

    Audio65141TrackLoadListener(Audio65141 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackMetadata) {
        // The item captured at construction is passed on, not whichever item is current when the
        // load finishes.
        this.player.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        switch (code) {
            // Only codes -3 and -1 update lastBadStreamUri; every other code returns without effect.
            case -3:
            case -1:
                // A later -1 or -3 error overwrites the earlier URI; only the last one is kept.
                this.player.lastBadStreamUri = streamUri;
                return;
            default:
                return;
        }
    }
}
