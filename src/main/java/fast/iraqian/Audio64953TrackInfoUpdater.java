package fast.iraqian;

/**
 * Shows dialog 2 with only the title and description filled; the other fields are set empty after the
 * reset.
 */
final class Audio64953TrackInfoUpdater implements Runnable {
    final Audio64953 activity;
    final AudioItem item;

    Audio64953TrackInfoUpdater(Audio64953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // pendingItem and infoTask are cleared before the fields, so the loading state ends even
        // though no metadata was read.
        this.activity.pendingItem = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // Empty strings, not null.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
