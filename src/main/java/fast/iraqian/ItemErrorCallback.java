package fast.iraqian;

/**
 * Receives a live stream's status from MetadataFetchTask. A failed fetch reports onError with the
 * stream URI and then still delivers TrackMetadata.empty(), so the progress dialog closes.
 */
public interface ItemErrorCallback {

    /**
     * Called after onError too, with empty metadata.
     */
    void onInfoLoaded(TrackMetadata metadata);

    void onError(String streamUri, int code);
}
