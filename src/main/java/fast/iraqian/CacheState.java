package fast.iraqian;

/**
 * State of a cached track: its download and its playback. Stored by name, never by ordinal.
 */
enum CacheState {
    /**
     * Renaming a constant breaks entries stored under the old name.
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
}
