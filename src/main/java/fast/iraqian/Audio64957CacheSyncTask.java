package fast.iraqian;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Audio64957's cache sync (its field cacheSyncTask, cancelled in onStop): brings the cache entries of
 * the playlist in line with the player and the network, and redraws the list when one changed.
 */
final class Audio64957CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * This must be set before execute, because doInBackground reads it without a null check.
     */
    Audio64957 activity;

    @Override
    protected Boolean doInBackground(final Void... params) {
        // The fields are read once into locals, so the pass works on one snapshot even if a
        // service disconnects meanwhile.
        final Playlist playlist = activity.playlist;
        final AudioCacheService cache = activity.cacheService;
        final AudioService service = activity.audioService;
        // False here means that no redraw follows.
        if (playlist == null || cache == null) {
            return false;
        }
        final boolean connected = NetworkUtils.isAvailable();
        final boolean downloadAllowed = NetworkState.isDownloadAllowed();
        final boolean samePlaylist = service != null && playlist.isSamePlaylist(service.getPlaylist());
        // Another playlist playing: the empty item makes no item here the current one.
        final AudioItem current = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
        boolean changed = false;
        // isCancelled is checked on each step, so onStop's cancel ends the pass between items.
        for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
            final AudioItem item = playlist.getItem(i);
            if (item == null) {
                continue;
            }
            final String key = item.getUri();
            // isCurrent is worked out for untracked items too, since the current item's status is
            // written even when it is not yet tracked.
            final boolean isCurrent = item.isSameAs(current);
            if (cache.isTracked(key)) {
                final CacheItem cacheItem = cache.getItem(key);
                // The cached flag is cleared unless the file is still there on a connection.
                if (cacheItem.isCached() && !(connected && activity.isCached(key))) {
                    cache.setDownloadFlag(key, false);
                    changed = true;
                }
                if (service == null) {
                    continue;
                }
                final CacheState state = cacheItem.getStatus();
                // A queued entry starts downloading only for cacheable, non-live items. Others
                // stay queued, and no change is reported.
                if (downloadAllowed && state == CacheState.QUEUED) {
                    if (item.isCacheable() && !item.getContentType().isLiveStream()) {
                        cache.download(key, false, false);
                    }
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                        && (!samePlaylist || !isCurrent)) {
                    // A stale PLAYING or STREAMING mark on any item that is not current is reset
                    // to STOPPED.
                    cache.setStatus(key, CacheState.STOPPED);
                    changed = true;
                }
            }
            // The current item always ends in the player's own state.
            if (samePlaylist && isCurrent) {
                if (service.isPlaying()) {
                    cache.setStatus(key, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (service.isPaused()) {
                    cache.setStatus(key, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        // The result is true only when a flag or status was written. A started download alone does
        // not count.
        return changed;
    }

    @Override
    protected void onPostExecute(final Boolean changed) {
        final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (changed && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
