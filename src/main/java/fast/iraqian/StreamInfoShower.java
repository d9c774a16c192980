package fast.iraqian;

/**
 * Touches the screen's dialogs, so it must run on the main thread.
 */
final class StreamInfoShower implements Runnable {

    final AudioItem item;
    final TrackMetadata metadata;
    final Audio64948 audio;

    StreamInfoShower(final Audio64948 audio, final AudioItem item, final TrackMetadata metadata) {
        this.audio = audio;
        this.item = item;
        this.metadata = metadata;
    }

    /**
     * The old dialog 3 is removed before the track info is filled in, then it is marked shown before
     * dialog 2 opens.
     */
    public final void run() {
        audio.removeDialog(3);
        audio.setTrackInfo(item, metadata);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
