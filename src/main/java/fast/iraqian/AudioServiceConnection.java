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
        // Assumes the binder is a ServiceBinder wrapping an AudioService; another binder would
        // fail the casts.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.updateNotification();
        }
        // Update the current list
        if (audio.playlist != null && audio.audioService != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's list; a matching
            // one is adopted instead so both share one instance.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (audio.playlist.isSameAs(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.refreshPlaylist();
                    audio.audioService.setClientTag(Audio64948.clientTag);
                    final PlaylistAdapter listAdapter = (PlaylistAdapter) audio.getListAdapter();
                    if (listAdapter != null) listAdapter.setPlaylist(servicePlaylist);
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                audio.audioService.setClientTag(Audio64948.clientTag);
            }
            if (audio.needsListRefresh) {
                audio.updateAudioIndicators();
                audio.refreshAnnotationAmounts();
            }
        }
        // Dispatch waiting for the connection runs last, after playlist state is settled, even
        // when no playlist exists.
        audio.flushPendingDispatch();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        audio.serviceBound = false;
    }

}
