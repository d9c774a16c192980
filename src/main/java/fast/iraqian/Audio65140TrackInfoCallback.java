/*
 * Receives the loaded media metadata for one item and shows the track-info dialog with it. It
 * removes loading dialog 3, clears the pending item and loader, fills the player's trackInfo
 * fields from the item and the metadata, and then shows dialog 2.
 */
package fast.iraqian;

final class Audio65140TrackInfoCallback implements MetadataListener {
    final Audio65140 player;
    final AudioItem item;

    Audio65140TrackInfoCallback(Audio65140 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata meta) {
        this.player.removeDialog(3);
        this.player.gettingTrackInfoItem = null;
        this.player.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves artist, album and year as empty strings, and the Shoutcast field is
        // always empty on this path.
        if (meta != null) {
            this.player.trackInfoArtist = meta.getArtist();
            this.player.trackInfoAlbum = meta.getAlbum();
            this.player.trackInfoYear = meta.getYear();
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
