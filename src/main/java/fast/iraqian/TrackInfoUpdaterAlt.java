package fast.iraqian;

/**
 * Shows dialog 2 with only the title and path filled; the other fields are set empty after the
 * reset.
 */
final class TrackInfoUpdaterAlt implements Runnable {
    final Audio64953 activity;
    final AudioItem item;

    TrackInfoUpdaterAlt(Audio64953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio64953.clearTrackInfo(this.activity);
        Audio64953.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoPath = this.item.getPath();
        Audio64953.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
