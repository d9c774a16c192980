/*
 * Runs on a background thread to bring each playlist item's cache record in line with the network
 * state and with what the audio service is playing, then refreshes the list adapter if any record
 * changed. doInBackground returns that change flag as a Boolean, and onPostExecute reads it back
 * on the UI thread. The audio field is dereferenced at every step, so it must be set before the
 * task executes.
 */
package fast.iraqian;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio64955CacheSyncTask extends AsyncTask
{
	Audio64955 audio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean needUIRefresh;
		// Without a playlist or a cache service nothing is checked and the result is false, so no
		// refresh follows.
		if ((this.audio.playlist != null) && (this.audio.cacheService != null)) {
			boolean connected = NetworkUtils.isAvailable();
			boolean downloadAllowed = NetworkState.isDownloadAllowed();
			if (this.audio.audioService != null) {
				boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
				// When the service holds another playlist, an empty item takes the place of the
				// current one, and the playback-state branch below is skipped because samePlaylist
				// is false.
				AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
				int count = this.audio.playlist.size();
				needUIRefresh = false;
				// Cancellation is checked before each item, so a cancel stops partway and returns
				// whatever flag has been gathered so far.
				for (int index = 0; index < count && !isCancelled(); index++) {
					AudioItem item = this.audio.playlist.getItem(index);
					if (item != null) {
						String fileName = item.getUri();
						boolean sameItem = item.isSameAs(currentItem);
						if ((this.audio.cacheService.isTracked(fileName))) {
							CacheItem cacheItem = this.audio.cacheService.getItem(fileName);
							// The cached flag is cleared unless the network is up and the file is on disk
							if (cacheItem.isCached() && !(connected && this.audio.isCachedFile(fileName))) {
								this.audio.cacheService.setDownloadFlag(fileName, false);
								needUIRefresh = true;
							}
							CacheState state = cacheItem.getStatus();
							// Where downloads are allowed, queued cacheable items start downloading unless
							// they are live streams.
							if (downloadAllowed && (state == CacheState.QUEUED)) {
								if (item.isCacheable()) {
									if (!item.getContentType().isLiveStream())
										this.audio.cacheService.download(item.getUri(), false, false);
								}
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!samePlaylist || !sameItem)) {
								// A PLAYING or STREAMING record whose item is not the service's
								// current one is set to STOPPED. For example, after playback moves
								// from track 2 to track 3, track 2's record drops to STOPPED.
								this.audio.cacheService.setStatus(fileName, CacheState.STOPPED);
								needUIRefresh = true;
							}
						}
						// On every pass the current item's record is rewritten to STREAMING,
						// PLAYING or PAUSED, and each write marks a refresh even when the state is
						// unchanged. A service that is neither playing nor paused leaves the
						// record as it was.
						if ((samePlaylist) && (sameItem)) {
							if (this.audio.audioService.isPlaying()) {
								boolean streaming = this.audio.audioService.isStreaming();
								if (streaming) {
									this.audio.cacheService.setStatus(fileName, CacheState.STREAMING);
									needUIRefresh = true;
								} else {
									this.audio.cacheService.setStatus(fileName, CacheState.PLAYING);
									needUIRefresh = true;
								}
							} else {
								boolean paused = this.audio.audioService.isPaused();
								if (paused) {
									this.audio.cacheService.setStatus(fileName, CacheState.PAUSED);
									needUIRefresh = true;
								}
							}
						}
					}
				}
			} else {
				// Without the audio service, only the cached-flag rule runs; playback states are left as
				// they are.
				int count = this.audio.playlist.size();
				needUIRefresh = false;
				for (int index = 0; index < count && !isCancelled(); index++) {
					AudioItem item = this.audio.playlist.getItem(index);
					if (item != null) {
						String fileName = item.getUri();
						if (this.audio.cacheService.isTracked(fileName)
								&& this.audio.cacheService.getItem(fileName).isCached()
								&& !(connected && this.audio.isCachedFile(fileName))) {
							this.audio.cacheService.setDownloadFlag(fileName, false);
							needUIRefresh = true;
						}
					}
				}
			}
		} else {
			needUIRefresh = false;
		}
		// The primitive is autoboxed, so onPostExecute always receives a non-null Boolean.
		return needUIRefresh;
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean needUIRefresh = (Boolean) result;
		// A cancelled task discards its result, even if some records were changed.
		if ((!isCancelled()) && (needUIRefresh.booleanValue())) {
			BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
