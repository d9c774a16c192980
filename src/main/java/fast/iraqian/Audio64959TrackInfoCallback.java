/*
 * A null tag result still opens the info dialog: artist, album and year become empty strings and
 * the stream field is always emptied, so only the item's title and description carry text.
 */
package fast.iraqian;

/**
 * Fills Audio64959's track info fields from a file's tags and swaps dialog 3 for dialog 2.
 */
final class Audio64959TrackInfoCallback implements MetadataListener {

    final Audio64959 activity;
    final AudioItem item;

    Audio64959TrackInfoCallback(final Audio64959 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(final MediaMetadata meta) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = (meta != null) ? meta.getArtist() : "";
        activity.trackInfoAlbum = (meta != null) ? meta.getAlbum() : "";
        activity.trackInfoYear = (meta != null) ? meta.getYear() : "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        // Clearing pendingTask last means the cancel listener of dialog 3 no longer finds a task
        // to cancel once the result has been shown.
        activity.pendingTask = null;
        activity.showDialog(2);
    }
}
