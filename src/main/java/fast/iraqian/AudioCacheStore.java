/*
 * Per-uri getters and setters over entries holding a path, status, progress and a downloaded flag,
 * plus the cache directory, a status listener and file-path generation; AudioCacheMap implements
 * it.
 */
package fast.iraqian;

/**
 * The cache of downloaded tracks, keyed by the track's uri.
 */
interface AudioCacheStore {
    CacheItem getItem(String uri);
    boolean isCached(String uri);
    boolean isTracked(String uri);
    CacheState getStatus(String uri);
    void setStatus(String uri, CacheState status);
    void setProgressStatus(String uri, int progress, CacheState status);
    void setProgress(String uri, int progress);
    void setPath(String uri, String path);
    String getPath(String uri);
    String getFileName(String uri);
    String getCacheDirPath();
    void setListener(CacheListener listener);
    void setDownloadFlag(String uri, boolean flag);
    String generatePath(String uri);
}
