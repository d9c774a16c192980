package fast.iraqian;

/**
 * Told by the cache store of every status change of an entry.
 */
interface CacheListener {
    /**
     * uri is the entry's key and status is its new state.
     */
    void onStatusChanged(String uri, CacheState status);
}
