package fast.iraqian;

/**
 * The kind of a track, named by its token in the AudioNNNNN_track_types arrays: a bundled asset,
 * a remote file, a live stream, or a podcast feed that the playlist manager expands into tracks.
 */
public enum ContentType {
    /**
     * Names are stored in JSON and parcels and read back with valueOf, so renaming breaks saved
     * items.
     */
    ASSET, URL, STREAM, PODCAST;

    /**
     * @param token a track_types entry ("asset", "url", "stream" or "podcast").
     * @return its type; an unknown token is a remote file.
     */
    static ContentType fromToken(final String token) {
        for (ContentType type : values()) {
            // Case does not matter: "Asset" and "ASSET" both match.
            if (type.name().equalsIgnoreCase(token)) {
                return type;
            }
        }
        // A null token also ends here, since equalsIgnoreCase(null) is false.
        return URL;
    }

    /** @return true for a live stream: not cached, not a ringtone, info from its status page. */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
