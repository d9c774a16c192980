package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the service, syncs the UI, then reconciles the Audio64956 playlist with the
 * service playlist.
 */
final class SecondaryAudioServiceConnection implements ServiceConnection {

	final Audio64956 audio;

	SecondaryAudioServiceConnection(Audio64956 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.audio.serviceBound = true;
		this.audio.refreshControls();
		this.audio.refreshPlaybackState();
		if (this.audio.audioService.getState() == PlayerState.Paused)
			this.audio.onPlaybackPaused();

		if (this.audio.playlist != null && this.audio.audioService != null) {
			Playlist newPlaylist = this.audio.audioService.getPlaylist();
			// A service with no playlist or an empty one adopts this screen's playlist; otherwise
			// the service playlist wins if it differs.
			if (newPlaylist == null || newPlaylist.size() == 0) {
				this.audio.audioService.setPlaylist( this.audio.playlist );
				this.audio.audioService.clearQueue();
				this.audio.audioService.setCurrentIndex(Audio64956.getCurrentIndex());
			} else {
				if (this.audio.playlist.isDifferentFrom(newPlaylist)) {
					// The adapter is repointed too, so the list shows the same playlist the
					// service plays.
					this.audio.playlist = newPlaylist;
					this.audio.audioService.clearQueue();
					this.audio.audioService.setCurrentIndex(Audio64956.getCurrentIndex());
					Audio64956.getCurrentIndex();
					PlaylistAdapter pla = (PlaylistAdapter) this.audio.getListAdapter();
					if (pla != null)
						pla.setPlaylist(newPlaylist);
				}
			}
			Audio64956.getCurrentIndex();

			if ( this.audio.needsRefresh ) {
				this.audio.resetPlaybackState();
				this.audio.refreshCacheStates();
			}
		}
		this.audio.restoreListState();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference after disconnect.
		this.audio.serviceBound = false;
	}
}
