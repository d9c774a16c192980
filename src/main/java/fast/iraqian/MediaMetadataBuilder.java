package fast.iraqian;

/**
 * Collects a track's tags one by one and builds the MediaMetadata.
 */
public final class MediaMetadataBuilder {

    private String name;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public MediaMetadataBuilder setName(final String name) {
        this.name = name;
        return this;
    }

    public MediaMetadataBuilder setArtist(final String artist) {
        this.artist = artist;
        return this;
    }

    public MediaMetadataBuilder setAlbum(final String album) {
        this.album = album;
        return this;
    }

    public MediaMetadataBuilder setYear(final String year) {
        this.year = year;
        return this;
    }

    public MediaMetadataBuilder setDuration(final String duration) {
        this.duration = duration;
        return this;
    }

    public MediaMetadataBuilder setGenre(final String genre) {
        this.genre = genre;
        return this;
    }

    public MediaMetadata build() {
        return new MediaMetadata(name, artist, album, year, duration, genre);
    }
}
