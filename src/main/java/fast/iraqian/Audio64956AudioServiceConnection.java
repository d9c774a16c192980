/*
 * Binds the Audio64956 screen to the audio service. After storing the service, setting
 * serviceBound, refreshing the controls and restarting progress if paused, it reconciles
 * playlists. An empty or missing service playlist takes the screen's list, while a matching one
 * replaces it. Pending auto-play then syncs the shuffle and repeat indicators and starts track 0.
 * Disconnect only clears serviceBound.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio64956AudioServiceConnection implements ServiceConnection {

	final Audio64956 audio;

	Audio64956AudioServiceConnection(Audio64956 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.audio.serviceBound = true;
		this.audio.refreshControls();
		if (this.audio.audioService.getState() == PlayerState.Paused)
			this.audio.progressHelper.start();

		if (this.audio.playlist != null && this.audio.audioService != null) {
			Playlist newPlaylist = this.audio.audioService.getPlaylist();
			// A service with no playlist or an empty one adopts this screen's playlist; otherwise
			// the service playlist wins if it is the same list.
			if (newPlaylist == null || newPlaylist.size() == 0) {
				this.audio.audioService.setPlaylist( this.audio.playlist );
				this.audio.audioService.commitPlaylist();
				this.audio.audioService.setAutoResume(Audio64956.initialized);
			} else {
				if (this.audio.playlist.isSamePlaylist(newPlaylist)) {
					// The list adapter is pointed at the same instance, so the list shows the
					// object the service actually plays.
					this.audio.playlist = newPlaylist;
					this.audio.audioService.commitPlaylist();
					this.audio.audioService.setAutoResume(Audio64956.initialized);
					PlaylistAdapter listAdapter = (PlaylistAdapter) this.audio.getListAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(newPlaylist);
				}
			}

			// Auto-play needs only a non-null screen playlist; it runs even when the two playlists
			// did not match.
			if ( this.audio.pendingAutoPlay ) {
				this.audio.updateShuffleIndicator(this.audio.getShuffleMode());
				this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
				this.audio.playTrack(0);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.audio.serviceBound = false;
	}
}
