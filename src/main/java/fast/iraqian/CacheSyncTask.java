/*
 * Works through the activity's playlist in the background. For each tracked item it matches the
 * cache record to connectivity, the file on disk and the audio service's playback state.
 * doInBackground returns whether anything changed, and onPostExecute redraws the list only for a
 * change when the task was not cancelled. The activity field must be assigned before execute,
 * because it is used without a null check.
 */
package fast.iraqian;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    Audio64948 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // changed turns true whenever setDownloadFlag or setStatus is called for an item.
        boolean changed;
        if (this.activity.playlist != null && this.activity.cacheService != null) {
            // Both network checks run once per pass, so every item sees the same values.
            boolean connected = NetworkUtils.isAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (this.activity.audioService != null) {
                // When the service plays another playlist, current is the empty item. Both
                // play-state branches below also require samePlaylist, so no item gets a play
                // state then.
                boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                // Cancellation is tested before each item, stopping the loop between items; null
                // entries are skipped.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(current);
                        if (this.activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            // The cached flag is cleared unless the network is up and the file is on disk
                            if (cacheItem.isCached() && !(connected && this.activity.isCached(key))) {
                                this.activity.cacheService.setDownloadFlag(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getStatus();
                            // A queued download is started only for a cacheable item that is not a
                            // live stream. Starting it does not set changed.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getContentType().isLiveStream()) {
                                    this.activity.cacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This block runs whether or not the key is tracked. If the current item
                        // is neither playing nor paused, its status is left as it was.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only the cached-flag rule runs; play states are
                // left as they are.
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.cacheService.isTracked(key) && this.activity.cacheService.getItem(key).isCached() && !(connected && this.activity.isCached(key))) {
                            this.activity.cacheService.setDownloadFlag(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // Without a playlist or a cache service, nothing is checked and the result is false.
            changed = false;
        }
        return changed;
    }

    /**
     * Nothing happens on cancel; the loop's isCancelled test stops the work.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground only ever returns a Boolean, so the cast and the unboxing below hold.
        Boolean changed = (Boolean) result;
        // Only a pass that changed something notifies the adapter, so a pass with no change does
        // not redraw.
        if (!isCancelled() && changed) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
