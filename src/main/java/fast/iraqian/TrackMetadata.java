package fast.iraqian;

/**
 * A live stream's status as given by its SHOUTcast status page (7.html), in that page's order.
 * Screens compare with the shared empty() instance by identity.
 */
public final class TrackMetadata {

    /**
     * A single shared instance, because screens detect a failed read with ==. A second all-zero
     * instance would not match.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Same order as the 7.html fields: "3,1,9,50,4,128" gives current 3, status 1, peak 9, max 50,
     * unique 4 and 128 kbps.
     */
    public TrackMetadata(final int currentListeners, final int streamStatus, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared placeholder for a stream whose status could not be read. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    /** 0 when the stream's source is offline. */
    public int getStreamStatus() {
        return streamStatus;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    /** In kbps. */
    public int getBitrate() {
        return bitrate;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
