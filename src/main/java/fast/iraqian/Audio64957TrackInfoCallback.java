package fast.iraqian;

/**
 * Receives the tags of a bundled track or file for Audio64957 and shows them in the track info
 * dialog, closing the progress dialog first.
 */
final class Audio64957TrackInfoCallback implements MetadataListener {

    final Audio64957 activity;
    final AudioItem item;

    Audio64957TrackInfoCallback(final Audio64957 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(final MediaMetadata metadata) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year empty rather than null. The title and
        // description always come from the item.
        activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
        activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
        activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
        // The Shoutcast field is always cleared here, so no stream text is left over from an
        // earlier lookup.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
