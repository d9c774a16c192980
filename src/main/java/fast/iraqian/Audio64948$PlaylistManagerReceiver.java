/*
 * Completes the playlist manager's load and expand requests on the activity. A loaded or expanded
 * playlist replaces the activity's list, takes the stored shuffle and repeat modes, and is handed
 * to the player service; playback is committed when the service had no playlist or was on the one
 * shown before. A failed load falls back to expanding from resources. The refresh spinner is
 * hidden when an expansion ends, whether it succeeds or fails with ERROR_EXPANDING.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio64948$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio64948 activity;

    /**
     * Creates a new instance of the receiver.
     * 
     * @param activity the activity to update.
     */
    public Audio64948$PlaylistManagerReceiver(Audio64948 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service with the
            // playlist shown before this load. It is false when the service isn't bound, which
            // also keeps the later audioService calls from running on null.
            boolean autoPlay = activity.audioService != null
                    ? activity.audioService.getPlaylist() == null
                    || activity.audioService
                            .getPlaylist().isSamePlaylist(activity.playlist)
                    : false;
            RepeatMode repeatMode
                    = activity.getRepeatMode();
            final PlayOrder playOrder
                    = activity.getShuffleMode();
            // The manager hands over its result through a static accessor, not through the intent.
            Playlist loadedPlaylist
                    = Audio64948_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                // The modes come from the preferences, so the user's latest choice applies to the
                // loaded list.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Update the player service's playlist.
                activity.updateServicePlaylist(activity.playlist);
                activity.bindList(activity.getListView());
                activity.updateModeIndicators();
                // Only a loaded playlist is saved again here; an expansion was asked to save
                // itself through SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (autoPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
                activity.updateSeekBar();
                if (activity.audioService != null && activity.isPlayingOurPlaylist()) {
                    PlayerState playerState = activity.audioService.getState();
                    // A paused player makes the current time blink.
                    if (playerState == PlayerState.Paused) {
                        activity.startTimeBlinking();
                    }
                }
            }
        } else if ("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            /*
             * There is no saved playlist; expand it from the resources.
             */
            activity.expandPlaylist();
        } else if ("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same autoPlay rule as for a loaded playlist.
            boolean autoPlay = activity.audioService != null
                    ? activity.audioService.getPlaylist() == null
                    || activity.audioService
                            .getPlaylist().isSamePlaylist(activity.playlist)
                    : false;
            RepeatMode repeatMode
                    = activity.getRepeatMode();
            final PlayOrder playOrder
                    = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio64948_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Update the player service's playlist.
                activity.updateServicePlaylist(activity.playlist);
                activity.bindList(activity.getListView());
                activity.updateModeIndicators();
                if (autoPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.commitPlaylist();
                }
            }
            // Runs whether or not a playlist came back, so the spinner ends with the expansion.
            activity.hideRefreshSpinner();
        } else if ("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("fast.iraqian.Audio64948.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
