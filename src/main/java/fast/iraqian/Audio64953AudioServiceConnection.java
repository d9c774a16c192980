/*
 * Connects the activity to the audio service. On connect it stores the service, refreshes the
 * controls and restarts the progress ticker if playback is paused. It then reconciles the
 * activity's playlist with the service's. On disconnect only serviceBound is cleared, and
 * audioService keeps its last reference.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio64953AudioServiceConnection implements ServiceConnection {
    final Audio64953 activity;

    Audio64953AudioServiceConnection(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects a ServiceBinder that wraps an AudioService; any other binder throws
        // ClassCastException.
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.refreshControls();
        // Only the Paused state restarts the ticker at this point.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.startProgressTicker();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // When the service has no playlist, or an empty one, it takes the activity's playlist,
            // commits it, and sets auto-resume from sFirstLaunch.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.commitPlaylist();
                this.activity.audioService.setAutoResume(Audio64953.sFirstLaunch);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.commitPlaylist();
                this.activity.audioService.setAutoResume(Audio64953.sFirstLaunch);
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // The mode indicators are redrawn and track 0 played only when autoplay is pending.
            if (this.activity.pendingAutoPlay) {
                this.activity.updateIndicators();
                this.activity.playTrack(0);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        this.activity.serviceBound = false;
    }
}
