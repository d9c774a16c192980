/*
 * Shows track info without metadata. It closes loading dialog 3, clears the pending loader and
 * item, fills title and description from the item and blanks the remaining fields before opening
 * dialog 2.
 */
package fast.iraqian;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields empty.
 */
final class Audio65140TrackInfoUpdater implements Runnable {
    final Audio65140 player;
    final AudioItem item;

    Audio65140TrackInfoUpdater(Audio65140 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // With infoLoader cleared, a later cancel of the loading dialog finds no loader and does
        // nothing.
        this.player.removeDialog(3);
        this.player.gettingTrackInfoItem = null;
        this.player.infoLoader = null;
        this.player.trackInfoTitle = this.item.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.getDescription();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
