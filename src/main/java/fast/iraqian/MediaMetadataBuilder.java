package fast.iraqian;

/**
 * Collects a track's tags one by one and builds the MediaMetadata. The name, duration and genre
 * are read too, but no screen shows them: they are not kept.
 */
public final class MediaMetadataBuilder {

    private String artist;
    private String album;
    private String year;

    /**
     * Accepted so calls can be chained, but the value is dropped, as in setDuration and setGenre.
     */
    public MediaMetadataBuilder setName(final String name) {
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
        return this;
    }

    public MediaMetadataBuilder setGenre(final String genre) {
        return this;
    }

    /**
     * A tag that was never set stays null in the result, unlike the blank tags of
     * MediaMetadata.empty().
     */
    public MediaMetadata build() {
        return new MediaMetadata(artist, album, year);
    }
}
