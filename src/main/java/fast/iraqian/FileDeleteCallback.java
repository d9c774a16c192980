package fast.iraqian;

/**
 * Ends AudioCacheService.deleteItem: a deleted file leaves its entry uncached and READY, as a
 * missing one does, and is announced as DELETED; a file that stays is announced as an ERROR.
 */
final class FileDeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    FileDeleteCallback(final AudioCacheService service, final String uri, final String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onDeleted(final boolean deleted) {
        if (deleted) {
            // The entry is marked uncached and READY before DELETED goes out, so receivers see the
            // new state.
            service.cache.setDownloadFlag(uri, false);
            service.cache.setStatus(uri, CacheState.READY);
            service.broadcastDeleted(uri, path);
        } else {
            // On failure the entry is left as it was, and the message names the path.
            service.broadcastErrorMessage(path, "Unable to delete " + path);
        }
    }
}
