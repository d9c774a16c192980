package fast.iraqian;

/**
 * Shows dialog 2 with only the item's title and genre, leaving the other fields empty.
 */
final class ItemLoadRunnable2 implements Runnable {
    final AudioItem item;
    final Audio65141 player;

    ItemLoadRunnable2(Audio65141 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfoFields();
        // Here the pending load is cleared before the fields are filled, unlike the metadata
        // listener.
        this.player.clearPendingLoad();
        this.player.trackInfoTitle = this.item.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoGenre = this.item.getGenre();
        this.player.updateTrackDisplay();
        this.player.infoDialogVisible = true;
        this.player.showDialog(2);
    }
}
