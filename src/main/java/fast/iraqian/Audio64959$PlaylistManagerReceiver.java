package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives playlist loaded/not loaded/saved/expanded msgs from the playlist manager. */
public class Audio64959$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio64959 activity;

	public Audio64959$PlaylistManagerReceiver(Audio64959 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Receives the message that a playlist manager has loaded, not loaded,
	 * saved, or expanded a playlist.
	 * 
	 * @param context
	 *            The application context.
	 * @param intent
	 *            The action and data sent from the playlist manager.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the playlist is replaced: the service adopts the new playlist only if
			// it had none or was playing the old one.
			boolean syncPlaylists = (activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist));

			// Apply the saved modes to the new playlist.
			RepeatMode rmode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getPlaylistMode();
			Playlist defaultPlaylist = Audio64959_PlaylistManager.getCurrentPlaylist();
			if (defaultPlaylist != null) {
				// Repeat and shuffle modes come from preferences, so a loaded or expanded playlist
				// keeps the user's choice.
				activity.playlist = defaultPlaylist;
				activity.playlist.setRepeatMode(rmode);
				activity.playlist.setPlayOrder(shuffleMode);

				// Synchronize the player playlist and the UI playlist.
				activity.syncServicePlaylist(activity.playlist);
				
				activity.bindListAdapter(activity.getListView());
				activity.updateModeIcons();
				// Saving again refreshes the file's age, so the next load within a day uses it.
				activity.savePlaylist();
				
				if (syncPlaylists) {
					// syncPlaylists was computed before syncServicePlaylist ran, so this handoff
					// still happens even when syncServicePlaylist returned early.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.commitPlaylist();
				}
				activity.updateSeekBar();
				// After rebinding, a paused service has the current time blink.
				if ((activity.audioService != null) && activity.isPlayingPlaylist()
						&& (activity.audioService.getState() == PlayerState.Paused)) {
					activity.startTimeBlinking();
				}
			}
		}
		else
			if ("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Call to expand the playlist.
				activity.expandPlaylist();

			}
			else if ("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylists = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist));

				// Apply the saved modes to the new playlist.
				RepeatMode rmode = activity.getRepeatMode();
				PlayOrder shuffleMode = activity.getPlaylistMode();
				Playlist defaultPlaylist = Audio64959_PlaylistManager.getCurrentPlaylist();
				if (defaultPlaylist != null) {
					activity.playlist = defaultPlaylist;
					activity.playlist.setRepeatMode(rmode);
					activity.playlist.setPlayOrder(shuffleMode);

					// Synchronize the player playlist and the UI playlist.
					activity.syncServicePlaylist(activity.playlist);
				
					activity.bindListAdapter(activity.getListView());
					activity.updateModeIcons();
				
					if (syncPlaylists) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.commitPlaylist();
					}
				}
				// Runs even without a current playlist, so the spinner always stops.
				activity.hideRefreshProgress();
			}
			else
				if ("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				}
				else if ("fast.iraqian.Audio64959.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusStr = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.STATUS");

					if (statusStr != null) {
						// Only an expansion error changes the UI here, by stopping the spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
						switch (status) {
							case ERROR_EXPANDING:
								activity.hideRefreshProgress();
								break;
							default:
								break;
						}
					}
				}
	}
}
