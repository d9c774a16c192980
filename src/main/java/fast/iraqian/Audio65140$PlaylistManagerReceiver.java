/*
 * Both success branches take the playlist from Audio65140_PlaylistManager's static current
 * playlist, not from the intent. They re-apply the repeat and play order the activity has stored,
 * so a playlist read from file keeps the user's current choices. The service is switched over only
 * when it was idle or playing the same playlist.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the results from Audio65140_PlaylistManager. Loaded and expanded playlists become the
 * activity's playlist with the persisted modes. A failed load falls back to expanding, and an
 * expand error stops the spinner.
 */
public class Audio65140$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio65140 activity;
	
	public Audio65140$PlaylistManagerReceiver(Audio65140 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean updatePlayer = false;
			// Decided before activity.playlist is replaced: the service is updated only if it has
			// no playlist or already plays the old one, so playback of a different playlist is
			// left alone.
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
			{
				updatePlayer = true;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio65140_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio65140.applyPlaylist(activity, activity.playlist);
				activity.refreshTrackList(activity.getListView());
				Audio65140.updateModeIndicators(activity);
				// Only a loaded playlist is saved again here; the expanded branch does not save,
				// since expandPlaylist already asks the manager to save after expanding.
				activity.savePlaylist();
				if (updatePlayer)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
				activity.updateSeekBar();
				// A paused service playing this playlist starts the current time blinking,
				// matching what a state broadcast for Paused would do.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
				{
					Audio65140.startProgressBlink(activity);
				}
			}
		}
		else if ("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A saved playlist that is missing or older than the requested age is rebuilt by a
			// fresh expand, which also shows the refresh spinner.
			activity.expandPlaylist();
		}
		else if ("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean updatePlayer = false;
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
			{
				updatePlayer = true;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio65140_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio65140.applyPlaylist(activity, activity.playlist);
				activity.refreshTrackList(activity.getListView());
				Audio65140.updateModeIndicators(activity);
				if (updatePlayer)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
			}
			// The spinner is hidden even when no playlist came back from the manager.
			activity.hideExpandProgress();				
		}
		else if ("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("fast.iraqian.Audio65140.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String playlistStatus = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.STATUS");
			if (playlistStatus != null)
			{
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect;
				// every other error status is ignored here.
				PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
				switch (status)
				{
					case ERROR_EXPANDING:
						activity.hideExpandProgress();
						break;
					default:
						break;
				}
			}
		}
	}		
}
