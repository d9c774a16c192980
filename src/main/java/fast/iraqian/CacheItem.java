package fast.iraqian;

/**
 * One cache entry: where its file goes, its state, the playback position kept for it and whether
 * its file is downloaded. Changed only by AudioCacheMap, under its lock.
 */
final class CacheItem {
    /**
     * empty() returns this one shared instance, so changing it would change every caller's empty
     * entry.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The fields are volatile so readers outside AudioCacheMap's lock see the latest values.
     */
    volatile String path = "";
    volatile CacheState status = CacheState.NONE;
    volatile int progress;
    volatile boolean cached;

    static CacheItem empty() {
        return EMPTY;
    }

    boolean isCached() {
        return cached;
    }

    CacheState getStatus() {
        return status;
    }
}
