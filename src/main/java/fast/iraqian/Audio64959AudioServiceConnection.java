package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds Audio64959's bound player service and aligns the service's playlist with the screen's.
 */
final class Audio64959AudioServiceConnection implements ServiceConnection {

    final Audio64959 audio;

    Audio64959AudioServiceConnection(final Audio64959 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The service is stored and marked bound first, because every step below reads it through
        // the activity field.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();

        // A service that is already paused has the current time blink at once.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.startTimeBlinking();
        }
        if (audio.playlist != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the screen's; a matching one is
            // adopted instead so both share one instance.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // A different non-empty service playlist is left in place, and the service keeps
                // playing its own.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.commitPlaylist();
                    // Both branches that hand over a playlist set auto-resume from firstRun.
                    audio.audioService.setAutoResume(Audio64959.firstRun);
                    final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.commitPlaylist();
                audio.audioService.setAutoResume(Audio64959.firstRun);
            }
            // playlistSyncPending plays track 0 in every branch, even when the service kept a
            // different playlist.
            if (audio.playlistSyncPending) {
                audio.updateModeIcons();
                audio.playTrack(0);
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared here, and audioService keeps its last reference.
        audio.serviceBound = false;
    }
}
