/*
 * When the service binds, this hands the AudioService to Audio64948, refreshes the seek bar, and
 * starts the time blinking if playback is paused. It then reconciles the screen's playlist with
 * the service's: a matching service playlist replaces the screen's copy, and an empty or missing
 * one is replaced by the screen's list. Disconnecting only clears the bound flag.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final Audio64948 audio;

    AudioServiceConnection(final Audio64948 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.startTimeBlinking();
        }
        // Update the current list
        if (audio.playlist != null && audio.audioService != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // If the service holds a different non-empty playlist, neither side changes, but
                // the pending auto-play below still runs.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.commitPlaylist();
                    // Whether playback resumes automatically follows the static first-launch flag.
                    audio.audioService.setAutoResume(Audio64948.sFirstLaunch);
                    final PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
                    if (listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.commitPlaylist();
                audio.audioService.setAutoResume(Audio64948.sFirstLaunch);
            }
            // The mode indicators are refreshed before track 0 starts, so they match the playlist
            // just committed.
            if (audio.pendingAutoPlay) {
                audio.updateModeIndicators();
                audio.playTrack(0);
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // audioService stays set here, unlike in the cache connection, so later readers rely on
        // serviceBound.
        audio.serviceBound = false;
    }

}
