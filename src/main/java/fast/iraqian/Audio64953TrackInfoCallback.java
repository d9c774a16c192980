/*
 * Handles metadata arriving for one item. It removes dialog 3, fills the activity's track-info
 * fields from the item and the metadata, clears the pending item and infoTask, and shows dialog 2.
 */
package fast.iraqian;

final class Audio64953TrackInfoCallback implements MetadataListener {
    final Audio64953 activity;
    final AudioItem item;

    Audio64953TrackInfoCallback(Audio64953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata meta) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null meta sets artist, album and year to empty strings.
        if (meta != null) {
            this.activity.trackInfoArtist = meta.getArtist();
            this.activity.trackInfoAlbum = meta.getAlbum();
            this.activity.trackInfoYear = meta.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on every call. The title and description always come from
        // the item, not from the metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(2);
    }
}
