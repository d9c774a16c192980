/*
 * Receives the loaded media metadata for one item and shows the track-info dialog with it. It
 * removes loading dialog 3, clears the pending item and loader, fills the player's trackInfo
 * fields from the item and the metadata, and then shows dialog 2.
 */
package fast.iraqian;

final class Audio65141TrackInfoCallback implements MetadataListener {
    final AudioItem item;
    final Audio65141 player;

    Audio65141TrackInfoCallback(Audio65141 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        this.player.removeDialog(3);
        this.player.gettingTrackInfoItem = null;
        this.player.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves artist, album and year as empty strings, and the Shoutcast field is
        // always empty on this path.
        if (mediaMetadata != null) {
            this.player.trackInfoArtist = mediaMetadata.getArtist();
            this.player.trackInfoAlbum = mediaMetadata.getAlbum();
            this.player.trackInfoYear = mediaMetadata.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.getDescription();
        this.player.showingTrackInfo = true;
        this.player.infoLoader = null;
        this.player.showDialog(2);
    }
}
