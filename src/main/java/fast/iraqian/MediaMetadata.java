package fast.iraqian;

/**
 * The tags of a track the track info dialog shows, as read by MediaMetadataRetriever; any of them
 * may be null.
 */
public final class MediaMetadata {

    /**
     * The shared instance uses blank strings rather than null. Sharing one instance works because
     * every field is final.
     */
    private static final MediaMetadata EMPTY = new MediaMetadata("", "", "");

    private final String artist;
    private final String album;
    private final String year;

    /**
     * Package-private: instances come from MediaMetadataBuilder or empty().
     */
    MediaMetadata(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The shared all-blank instance, returned when a track can't be read. */
    public static MediaMetadata empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
