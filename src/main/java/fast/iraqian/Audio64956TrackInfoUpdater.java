package fast.iraqian;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields empty.
 */
final class Audio64956TrackInfoUpdater implements Runnable {

    final Audio64956 audio;
    final AudioItem item;

    Audio64956TrackInfoUpdater(Audio64956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the error notifier, this clears pendingItem and metadataTask as well as dialog 3.
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        // The pending item and task are forgotten before the fields are set.
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // These empty values match what the metadata callback sets when no metadata is loaded.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
