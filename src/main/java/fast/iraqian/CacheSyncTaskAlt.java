package fast.iraqian;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries in line with playback and network state in the background. It returns
 * whether anything changed, so the list is redrawn only then.
 */
final class CacheSyncTaskAlt extends AsyncTask {
    Audio64953 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without both a playlist and a cache service there is nothing to sync, and the result is
        // false.
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean connected = NetworkState.isConnected();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (this.activity.audioService != null) {
                boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // When the service plays another playlist, the empty item makes no item in this
                // list match as current.
                AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                // Cancellation is checked on each item, so a cancelled sync stops partway through
                // and leaves later items untouched.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.get(i);
                    if (item != null) {
                        String key = item.getId();
                        boolean isCurrent = item.isSameAs(current);
                        if (this.activity.cacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.cacheService.get(key);
                            // a running download is dropped unless the item is still active on a connection
                            if (cacheItem.isDownloading() && !(connected && Audio64953.isItemActive(this.activity, key))) {
                                this.activity.cacheService.setDownloading(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A queued download is started only for a remote item whose cache file
                            // is incomplete. Starting it does not set changed.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.getCacheFile().isComplete()) {
                                    this.activity.cacheService.download(item.getId(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs after the stop check, so the current item always ends up in
                        // the service's real state.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setState(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setState(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setState(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only stale downloads are cleared; play states are
                // left as they are.
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.get(i);
                    if (item != null) {
                        String key = item.getId();
                        if (this.activity.cacheService.contains(key) && this.activity.cacheService.get(key).isDownloading() && !(connected && Audio64953.isItemActive(this.activity, key))) {
                            this.activity.cacheService.setDownloading(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is not refreshed when the task was cancelled or nothing changed.
        if (!isCancelled() && changed) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
