/*
 * Reconciles the cache service's entries for each playlist item with playback and network state on
 * a background thread, then refreshes the list if anything changed. doInBackground returns false
 * at once when there is no playlist or no cache service. Otherwise it walks the playlist: it
 * clears download flags on cached items, starts queued downloads when downloads are allowed, and
 * moves the play states onto the current item. onPostExecute notifies the adapter only when the
 * task was not cancelled and reported a change.
 */
package fast.iraqian;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the current playback state.
final class Audio65141CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before the task runs, because doInBackground reads it without a null check.
     */
    Audio65141 player;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        if (this.player.playlist == null || this.player.audioCacheService == null) {
            if (this.player.playlist != null) {
                AudioCacheService cacheService = this.player.audioCacheService;
            }
            return false;
        }
        // Both network checks are read once per run, so a change during the loop is only seen on
        // the next run.
        boolean connected = NetworkUtils.isAvailable();
        boolean onWifi = NetworkState.isDownloadAllowed();
        if (this.player.audioService != null) {
            // When the service holds another playlist, currentItem is the empty item, so no entry
            // counts as current and every tracked PLAYING or STREAMING entry becomes STOPPED.
            boolean samePlaylist = this.player.playlist.isSamePlaylist(this.player.audioService.getPlaylist());
            AudioItem currentItem = samePlaylist ? this.player.audioService.getCurrentItem() : AudioItem.empty();
            int size = this.player.playlist.size();
            // Cancellation stops the loop between items, and entries already updated keep their
            // new values.
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = this.player.playlist.getItem(i);
                if (item != null) {
                    String name = item.getUri();
                    boolean isSameItem = item.isSameAs(currentItem);
                    if (this.player.audioCacheService.isTracked(name)) {
                        CacheItem cacheItem = this.player.audioCacheService.getItem(name);
                        // A cached item keeps its download flag only when the network is up and
                        // its metadata is new. For example, connected=true with new metadata keeps
                        // the flag, while connected=false clears it whatever the metadata.
                        if (cacheItem.isCached() && !(connected && this.player.isNewMetadata(name))) {
                            this.player.audioCacheService.setDownloadFlag(name, false);
                            changed = true;
                        }
                        CacheState status = cacheItem.getStatus();
                        // A queued item starts downloading only when downloads are allowed and it
                        // is cacheable and not a live stream. Starting a download does not set
                        // changed.
                        if (onWifi && status == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getContentType().isLiveStream()) {
                                this.player.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!samePlaylist || !isSameItem)) {
                            this.player.audioCacheService.setStatus(name, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // This runs for tracked and untracked entries alike, so the current item still
                    // gets a status. When playback is neither playing nor paused, its status is
                    // left as it is.
                    if (samePlaylist && isSameItem) {
                        if (this.player.audioService.isPlaying()) {
                            if (this.player.audioService.isStreaming()) {
                                this.player.audioCacheService.setStatus(name, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.player.audioCacheService.setStatus(name, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.player.audioService.isPaused()) {
                            this.player.audioCacheService.setStatus(name, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // Without a playback service only the download-flag rule applies, and no play state is
            // changed.
            int size = this.player.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = this.player.playlist.getItem(i);
                if (item != null) {
                    String name = item.getUri();
                    if (!this.player.audioCacheService.isTracked(name)) {
                    } else if (this.player.audioCacheService.getItem(name).isCached() && !(connected && this.player.isNewMetadata(name))) {
                        this.player.audioCacheService.setDownloadFlag(name, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
