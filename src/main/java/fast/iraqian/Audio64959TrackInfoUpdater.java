package fast.iraqian;

/**
 * Shows Audio64959's track info dialog with the title only, when the track can't be read.
 */
final class Audio64959TrackInfoUpdater implements Runnable {

    final Audio64959 activity;
    final AudioItem item;

    Audio64959TrackInfoUpdater(final Audio64959 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.getTitle();
        // Artist, album, year and Shoutcast are emptied so that nothing from an earlier track
        // shows.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // The flag is set before showDialog, so OK or cancel on dialog 2 clears it again.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
