package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio64957's connection to AudioService: keeps the service, hands it the screen's playlist (or
 * adopts the service's matching one) and brings the controls up to date.
 */
final class Audio64957AudioServiceConnection implements ServiceConnection {

    final Audio64957 activity;

    Audio64957AudioServiceConnection(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The service is stored and marked connected first, because every later step here reads it
        // through the activity field.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.refreshPlaybackUi();
        // A service that is already paused on connect starts the blink here instead of waiting for
        // the next state change.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTimeBlinking();
        }
        if (activity.playlist != null) {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A matching service playlist is adopted so both share one instance; an empty or
            // missing one is replaced by the screen's.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // A different non-empty service playlist is left in place, and the service keeps
                // its own.
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.commitPlaylist();
                    // Auto-resume follows sFirstLaunch in both branches that hand over a playlist.
                    activity.audioService.setAutoResume(Audio64957.sFirstLaunch);
                    final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.commitPlaylist();
                activity.audioService.setAutoResume(Audio64957.sFirstLaunch);
            }
            // pendingAutoPlay starts track 0 whether the service playlist was adopted, replaced or
            // left as it was.
            if (activity.pendingAutoPlay) {
                activity.updateModeIndicators();
                activity.playTrack(0);
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        activity.serviceConnected = false;
    }
}
