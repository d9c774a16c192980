/*
 * Installs the playlist that the playlist manager produced into the activity. The manager's result
 * is read from Audio64957_PlaylistManager.getCurrentPlaylist(). A loaded or expanded list gets the
 * user's stored repeat and shuffle modes and replaces activity.playlist, and the list view is
 * redrawn. It also becomes the service's playlist, unless the service was already on a different
 * list. A failed load falls back to expanding the playlist from resources, and an expansion error
 * only removes the refresh spinner.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio64957$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio64957 activity;

    public Audio64957$PlaylistManagerReceiver(Audio64957 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true only when the service is bound and either holds no playlist or holds one
        // matching the activity's current list. The check runs before activity.playlist is
        // replaced, so it compares against the old list.
        boolean syncService = true;
        String action = intent.getAction();
        if("fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                syncService = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getShuffleMode();
            // The modes are read from preferences before the swap and set on the new list, so the
            // stored preferences win over whatever modes the loaded list carried.
            Playlist loaded = Audio64957_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.applyPlaylist(this.activity.playlist);
                this.activity.updateListView(this.activity.getListView());
                this.activity.updateModeIndicators();
                // A freshly loaded list is saved straight back through the manager; the expanded
                // branch below does not save here.
                this.activity.savePlaylist();
                // syncService can only be true if audioService was non-null at the check above, so
                // this dereference relies on that earlier test.
                if(syncService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.commitPlaylist();
                }

                this.activity.refreshPlaybackUi();
                // Once a load is done, a service paused on this list gets its time blinking
                // restarted, since refreshPlaybackUi does not start it.
                if(this.activity.audioService != null && this.activity.isPlayingPlaylist()
                        && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.startTimeBlinking();
                }
            }
        }
        else if("fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved list, so the playlist is rebuilt from resources; that result comes
            // back later as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        }
        else if("fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                syncService = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getShuffleMode();
            Playlist expanded = Audio64957_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.applyPlaylist(this.activity.playlist);
                this.activity.updateListView(this.activity.getListView());
                this.activity.updateModeIndicators();
                if(syncService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.commitPlaylist();
                }
            }

            // Runs whether or not an expanded list was produced, so the spinner is always removed
            // after an expansion broadcast.
            this.activity.hideRefreshProgress();
        }
        else if(!"fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "fast.iraqian.Audio64957.PlaylistManager.broadcast.ERROR".equals(action)) {
            // PlaylistStatus.valueOf throws for a name with no matching constant. Only
            // ERROR_EXPANDING has an effect, and PLAYLIST_SAVED never reaches this branch.
            String status = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.STATUS");
            if(status != null) {
                switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
