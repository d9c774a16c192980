package fast.iraqian;

/**
 * Forwards loaded track metadata to the player and records the stream URI for error codes -1 and
 * -3.
 */
final class Audio65140TrackLoadListener implements ItemErrorCallback {
    final Audio65140 player;
    final AudioItem item;

    Audio65140TrackLoadListener(Audio65140 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        // The item captured at construction is passed on, not whichever item is current when the
        // load finishes.
        this.player.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUri, int code) {
        switch (code) {
            // Only codes -3 and -1 update lastBadStreamUri; every other code is ignored.
            case -3:
            case -1:
                // A later -1 or -3 error overwrites the earlier URI; only the last one is kept.
                this.player.lastBadStreamUri = streamUri;
                break;
            default:
                break;
        }
    }
}
