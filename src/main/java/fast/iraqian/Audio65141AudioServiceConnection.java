/*
 * Links the player to AudioService and reconciles their playlists when the connection comes up. It
 * first refreshes the seek bar and starts the progress blink if the service is paused. If the
 * service has no tracks, the player's playlist is handed over. If the service's list matches the
 * player's, the player adopts the service's instance. Any other service list is left alone. Mode
 * indicators and first-track play follow only when pendingAutoPlay is set.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio65141AudioServiceConnection implements ServiceConnection {
    final Audio65141 player;

    Audio65141AudioServiceConnection(Audio65141 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.player.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.player.serviceBound = true;
        this.player.updateSeekBar();
        if (this.player.audioService.getState() == PlayerState.Paused) {
            Audio65141.startProgressBlink(this.player);
        }
        if (this.player.playlist != null && this.player.audioService != null) {
            Playlist servicePlaylist = this.player.audioService.getPlaylist();
            // A null or empty service list is replaced by the player's own and committed, so that
            // list reflects the player state from now on; auto-resume follows sFirstLaunch.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.player.audioService.setPlaylist(this.player.playlist);
                this.player.audioService.commitPlaylist();
                this.player.audioService.setAutoResume(Audio65141.sFirstLaunch);
            } else if (this.player.playlist.isSamePlaylist(servicePlaylist)) {
                // Taking the service's instance, rather than the player's equal copy, means the
                // service's state updates reach the list the player and its adapter show.
                this.player.playlist = servicePlaylist;
                this.player.audioService.commitPlaylist();
                this.player.audioService.setAutoResume(Audio65141.sFirstLaunch);
                PlaylistAdapter adapter = (PlaylistAdapter) this.player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // The mode indicators and the first track are set up only when a sync was requested.
            if (this.player.pendingAutoPlay) {
                Audio65141.updateModeIndicators(this.player);
                Audio65141.playFirstTrack(this.player);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its old reference.
        this.player.serviceBound = false;
    }
}
