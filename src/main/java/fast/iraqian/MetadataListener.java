package fast.iraqian;

/**
 * Receives the tags read from a bundled track or a file by AudioMetadataTask or FileTrackTask.
 */
public interface MetadataListener {

    /**
     * Any tag of the given metadata may be null.
     */
    void onMetadataLoaded(MediaMetadata metadata);
}
