package fast.iraqian;

/**
 * The tags of a track as read by MediaMetadataRetriever; any of them may be null.
 */
public final class MediaMetadata {

    private static final MediaMetadata EMPTY = new MediaMetadata("", "", "", "", "", "");

    private final String name;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    MediaMetadata(final String name, final String artist, final String album, final String year,
            final String duration, final String genre) {
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared all-blank instance, returned when a track can't be read. */
    public static MediaMetadata empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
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

    public String getDuration() {
        return duration;
    }

    public String getGenre() {
        return genre;
    }
}
