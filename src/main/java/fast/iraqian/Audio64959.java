/*
 * Runs the list screen for a bundled set of tracks: it builds or loads a playlist, shows it in a
 * list with play, pause, stop, previous, next, shuffle and repeat controls, and offers per-track
 * context actions for ringtones, sharing, caching and track info. Playback runs in AudioService,
 * which the activity binds to in onStart and unbinds from in onStop; commands go out as
 * startService intents, and state comes back through the receivers registered in onStart, which
 * call the package-visible helpers here. When the playlist is expandable, a playlist manager
 * service loads, expands and saves it, and its broadcasts replace the playlist field and
 * resynchronize it with the service. Shuffle and repeat modes persist in shared preferences and
 * are reapplied to each new playlist.
 */
package fast.iraqian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio64959 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static, so it is shared by all instances; onCreate asks it whether the action bar should
	 * show home-as-up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * -1 means the theme index has not been resolved yet; onCreate fills it from ThemeUtils, and
	 * later menu and share code reuse the value.
	 */
	int themeId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Stays null until the first showToast call creates it.
	 */
	private Toast						toast					= null;

	/** True if currently connected to the player service. */
	boolean								serviceBound			= false;
	/**
	 * Set whenever bindService is called and cleared in onStop; onStart checks it together with
	 * serviceBound so that a bind still in progress is not repeated, and onStop uses it to unbind
	 * even before the connection callback has arrived.
	 */
	private boolean						bindRequested			= false;

	/** The service executing the audio playback tasks. */
	AudioService						audioService;
	/**
	 * Registered in onStart only while null, then unregistered and nulled in onStop, so start/stop
	 * pairs keep at most one registration; the ringtone and playlist manager receivers follow the
	 * same pattern.
	 */
	private Audio64959$AudioServiceReceiver	audioServiceReceiver;

	/** The service caching audio files. */
	AudioCacheService					audioCacheService;
	boolean								cacheBound;

	static boolean						firstRun				= true;
	private Audio64959$SetRingtoneReceiver	ringtoneReceiver;
	/**
	 * These flags gate both adding the matching context-menu entries and acting on them; they
	 * start true and are private, and nothing in this class changes them.
	 */
	private boolean						ringtoneEnabled			= true;
	private boolean						notificationEnabled		= true;
	private boolean						alarmEnabled			= true;

	/**
	 * Gates the Share entry of the per-track context menu.
	 */
	private boolean						shareEnabled			= true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action item and gives it a share intent,
	 * or removes it.
	 */
	private boolean						shareActionEnabled		= true;

	private Audio64959$PlaylistManagerReceiver	playlistManagerReceiver;
	/**
	 * Cancelled with interruption and dropped in onStop when present.
	 */
	private Audio64959CacheSyncTask			cacheSyncTask;
	/**
	 * True when the track arrays allow a manager-driven playlist; it selects the load, expand and
	 * save paths in onCreate, onRestart and onStop and survives rotation through the saved state.
	 */
	private boolean						playlistExpandable;
	/**
	 * When true, bindListAdapter starts track 0 once a playlist and the service are both present;
	 * onCreate resets it to false.
	 */
	boolean								playlistSyncPending;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View						trackInfoView;
	/**
	 * Saved and restored with the instance state; onPrepareDialog fills the track-info view only
	 * while this is true.
	 */
	boolean								showingTrackInfo;
	/**
	 * The running metadata task; cleared by showTrackInfo when a result arrives and cancelled in
	 * onDestroy.
	 */
	InfoTask							pendingTask;
	/**
	 * The item whose info is being fetched; it is saved as a Parcelable so that a rotation in the
	 * middle of a fetch can start it again.
	 */
	AudioItem							pendingItem;
	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and restored in
	 * onCreate with a default of 0.
	 */
	int									trackInfoScrollY;
	/**
	 * The trackInfo strings below hold exactly what the track-info dialog shows; setTrackInfo
	 * fills them and they round-trip through the saved instance state.
	 */
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;
	/**
	 * Holds the last stream URI whose metadata fetch is treated as failed; isNewMetadata skips a new
	 * fetch for that same URI. Volatile because it is read and written from more than one thread.
	 */
	volatile String						lastBadStreamUri;
	boolean								blinkOn			= false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables that task callbacks
	 * post to it run on the UI thread.
	 */
	private final Handler				uiHandler				= new Handler();

	/**
	 * Set in onRetainNonConfigurationInstance during a configuration change and cleared again in
	 * onPause.
	 */
	private boolean						configRetained;
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int							lastRotation			= -1;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, which then
	 * clears it.
	 */
	private Parcelable					listState;
	/**
	 * Remembers a request to show the refresh spinner made before the Refresh item exists;
	 * onCreateOptionsMenu honors it once the item is found.
	 */
	private boolean						startProgressWhenReady;
	private MenuItem					refreshMenuItem;
	/**
	 * Whether the options menu keeps the Refresh item; it follows playlistExpandable and is kept
	 * across rotation.
	 */
	private boolean						needRefreshAction;
	/**
	 * Cached title view; setting it to null (in playTrack and onStop) makes the next updateSeekBar
	 * write the now-playing text from the service again.
	 */
	private TextView					trackTitleView;
	/**
	 * Last text given to setTrackTitle; it is restored after rotation and compared with the
	 * no-track string by the service receiver.
	 */
	String								statusText;
	/**
	 * Looked up again on every updateSeekBar and nulled in onStop, so users outside updateSeekBar
	 * check it for null first.
	 */
	SeekBar								seekBar;
	TextView							currentTimeView;
	private TextView					totalTimeView;
	/**
	 * startTimeBlinking starts this timer and showCurrentTime stops it and forces the time view
	 * visible, which is how the paused time blinks and then settles.
	 */
	ProgressTimer						progressTimer			= new ProgressTimer(new Audio64959VisibilityToggler(this));
	/** The Runnable controlling the seek bar. */
	Runnable							progressUpdater			= new Audio64959ProgressUpdater(this);
	/**
	 * The playlist shown in the list; the playlist manager receiver replaces it, and
	 * isPlayingPlaylist compares it with the service's playlist.
	 */
	Playlist		playlist;
	/**
	 * The play and pause buttons are looked up lazily and shown one at a time by
	 * updatePlayButtons.
	 */
	private ImageButton					playButton;
	private ImageButton					pauseButton;

	private ImageView backgroundImage;

	/**
	 * With a current service track the text is "listening to" plus the title, followed by the URI
	 * when the item shows it; otherwise the playlist's current item is described; if both give
	 * nothing, "listening to" plus the app title is used.
	 */
	private Intent createShareIntent() {
		String text = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is not a real title, so it is left out of the shared text.
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			// Reached when the service has no current track but the playlist has a current index
			// other than -1.
			text = describeItem(playlist.getCurrentItem());
		}
		// The app-title fallback keeps the shared text from ever being empty.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeUtils.getAppTitle(Audio64959.this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/** Clears the pending request and posts the track info for display. */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Cleared first so onSaveInstanceState no longer saves the item as an unfinished fetch
		// once a result has arrived.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			// Posting moves the display step onto the UI thread whichever thread delivered the
			// metadata.
			uiHandler.post(new Audio64959StreamInfoShower(this, item, metadata));
		}
	}

	/** Fills the track info fields from the item and its stream metadata. */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Both null and the shared empty instance (compared by reference) fall to the plain item
		// title with no stream section.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String eoln = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
			// then "Tune".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + eoln + eoln + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			// One line each for online or offline (any non-zero stream status counts as online),
			// current and unique listeners, peak listeners, maximum listeners and bitrate, joined
			// by the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(eoln)
					.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners())).append(eoln)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(eoln)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(eoln)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for items shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Example: title "A", album "B", shoutcast "C" and no year give "A (B, C)"; with showsUri true
	 * the URI follows after a space. An untitled item uses its URI alone or an empty name, and a
	 * null item gives the "listening to" string with an empty name.
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			name = item.getTitle();
			if ((name != null) && (name.length() > 0)) {
				String album = item.getAlbum();
				String year = item.getYear();
				String shoutcast = item.getShoutcast();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
				if (hasAlbum || hasYear || hasShoutcast) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
						if (hasShoutcast) {
							name += ", " + shoutcast;
						}
					}
					else if (hasYear) {
						name += year;
						if (hasShoutcast) {
							name += ", " + shoutcast;
						}
					}
					else if (hasShoutcast) {
						name += shoutcast;
					}
					name += ")";
				}
				if (item.showsUri()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.getUri();
				}
			}
			else {
				// Without a title the name falls back to the URI, or to "" when the URI is null or
				// empty.
				name = item.getUri();
				if ((name != null) && (name.length() > 0)) {
					name = item.getUri();
				}
				else {
					name = "";
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Launches the service to set the specified file as a ringtone.
	 * 
	 * @param position
	 *            The position of the selected track in the list.
	 * @param ringtoneType
	 *            RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION or
	 *            RingtoneManager.TYPE_ALARM.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// Setting any of the three sound types requires mounted external storage; otherwise a
		// toast names the type that could not be set.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range position leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					String msg = null;
					// Live streams are refused with a message naming the requested type.
					if (item.getContentType().isLiveStream()) {
						String typeLabel = getTypeLabel(ringtoneType);
						msg = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else {
						// Only the phone ringtone type needs a cellular radio; notification and
						// alarm sounds go through without one, and this matches the menu check in
						// onCreateContextMenu.
						if (hasCellularRadio() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							// SetRingtoneService does the work with the item, the playlist folder
							// and the type; it answers with broadcasts to SetRingtoneReceiver.
							Intent setRingtoneIntent = new Intent(Audio64959.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else {
							msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeLabel = getTypeLabel(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its user label; any other value throws
	 * IllegalArgumentException, so callers pass only the three supported types.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Every bindService and unbindService call for the player service in this class uses this one
	 * connection object, so onStop's unbind matches the bind from onStart or playTrack.
	 */
	private ServiceConnection				audioConnection			= new Audio64959AudioServiceConnection(this);
	private ServiceConnection				cacheConnection			= new Audio64959AudioCacheServiceConnection(this);

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeMillis
	 *            The expiration time of the saved playlist (in milliseconds).
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager reads the JSON playlist file and replies with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED to PlaylistManagerReceiver; onCreate passes an age of 0 while track
		// info is involved and one day otherwise.
		Intent loadPlaylistIntent = new Intent("fast.iraqian.Audio64959.PlaylistManager.action.LOAD", null,
				Audio64959.this, Audio64959_PlaylistManager.class);
				
			loadPlaylistIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio64959_playlist.json");
			loadPlaylistIntent.putExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadPlaylistIntent);
	}

	/** Returns true if the given track has been downloaded to the cache. */
	boolean isCached(String uri) {
		// False for a null or empty URI or when the cache service is not connected; otherwise true
		// only if the file at the cache path for the URI exists.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Makes the default audio list available to the user.
	 */
	void bindListAdapter(ListView lv) {
		// A null list view makes the call do nothing, including the pending sync below.
		if (lv != null) {
			// Connect the adapter to the list view.
			if (getListAdapter() == null) {
				// The adapter is created once; later calls only hand it the new playlist, so the
				// same adapter instance is reused across playlist reloads.
				int layout = R.layout.audio_list_row_audio64959;

				// Connect an adapter to the View.
				PlaylistAdapter adapter = new PlaylistAdapter(Audio64959.this, playlist, layout);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the position saved by saveListPosition; both values default to 0, which
				// is the top of the list.
				int savedIndex = prefs.getInt("listIndex", 0);
				int savedTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}

			// If we need to sync the playlist when the service binds, do it now.
			if (playlistSyncPending && (playlist != null) && (audioService != null)) {
				// Compares the activity's playlist with the one the service holds to decide
				// whether starting track 0 would disturb playback of this playlist.
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 only when the service is idle, or paused on a different
				// playlist, so current playback of this playlist is not restarted.
				if (audioService.isIdle() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
				// Cleared even when no track was started, so the pending sync is attempted at most
				// once per request.
				playlistSyncPending = false;
			}
		}
	}

	/**
	 * Plays the track chosen by the user. Binds to the player service so that
	 * the playback state can be displayed. Manages the progress bar and
	 * "Duration" field.
	 * 
	 * @param position
	 *            The ListView position of the track to be played.
	 */
	void playTrack(int position) {
		// Set the current track index for user.
		if (playlist != null) {
			// The index is set before anything else, so even when the service is missing the list
			// marks the chosen row as current.
			playlist.setCurrentIndex(position);
		}
		// Reads the item through the adapter; a null item or missing service leaves only the index
		// change above.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if ((item != null) && (audioService != null)) {
			// Set up player service.
			audioService.setPlaylist(playlist);
			// The service gets this playlist and commits it before the play intent, so the
			// TRACK_INDEX extra indexes into this playlist; auto-resume is then switched off.
			audioService.commitPlaylist();
			audioService.setAutoResume(false);

			// Start playing.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio64959.this, audioService.getClass());
			playIntent.putExtra("fast.iraqian.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Bind to service so user can see state.
			trackTitleView = null;
			// Binds only when no connection exists yet; when already bound the seek bar is
			// refreshed at once, and the cleared title view makes that refresh rewrite the title.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/** Hands the given playlist to the player service, keeping its current track. */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or without a new playlist.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.beginCompare();
				// When the service already holds this activity's current playlist object, index
				// matching is skipped and only the player state is copied.
				if (!sp.isSameInstance(playlist)) {
					// A service playlist that is a different playlist altogether is left in place:
					// the method returns without handing over the new one.
					if (!sp.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = sp.getCurrentIndex();
					// The service's index is trusted only when it points at the item actually
					// playing; otherwise the playing item is looked up in the new playlist by
					// item, then by URI, and -1 results when it is absent or nothing is playing.
					if ((currentTrack == -1) || !AudioItem.isSame(sp.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem pItem = audioService.getCurrentItem();
						if (pItem != null) {
							currentTrack = newPlaylist.indexOfItem(pItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(pItem.getUri());
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// Example: the service plays an item that sits at index 5 of the new playlist,
					// so the new current index becomes 5; -1 or any other invalid index leaves the
					// new playlist's index as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service's player state so the new playlist reports playing or paused
				// like the service.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist at all; the new playlist replaces the
			// service's and is committed.
			audioService.setPlaylist(newPlaylist);
			audioService.commitPlaylist();
		}
	}

	/* ******************** Event Handlers ******************** */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper is told about the back press before the default handling finishes the
		// activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Responds to button clicks in the UI.
	 * 
	 * @param v
	 *            The control that was clicked.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play sends the playlist to the service again and starts its current index, or index
			// 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Restart service.
					audioService.setPlaylist(playlist);
					audioService.commitPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio64959.this, audioService
							.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("fast.iraqian.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause playback.
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio64959.this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop playback and release player.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio64959.this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist;
				// otherwise the playlist's own index moves and the list redraws, and with no
				// playlist a toast appears.
				if (isPlayingPlaylist()) {
					// Go to previous track.
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio64959.this,
							audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Go to next track.
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio64959.this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; any saved mode other than SEQUENTIAL
				// switches shuffle off.
				PlayOrder mode = getPlaylistMode();
				if (mode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Responds to user's selection of a context menu item.
	 * 
	 * @param item
	 *            The item in the context menu that was chosen.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retVal = false;
		int itemId = item.getItemId();
		// Item ids are list positions set in onCreateContextMenu; an id of -1 goes straight to the
		// default handling.
		if (itemId != -1) {
			// Turns the list position into a playlist index.
			int id = listOffset + itemId;
			// Groups 1 to 4 and 6 are the named constants used when building the menu; groups 11
			// to 19 are handled by number in the same way, by the playlist index.
			switch (item.getGroupId()) {
				case SET_RINGTONE:
					if (ringtoneEnabled) {
						setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case SET_NOTIFICATION:
					if (notificationEnabled) {
						setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case SET_ALARM:
					if (alarmEnabled) {
						setRingtone(id, RingtoneManager.TYPE_ALARM);
					}
					break;
				case SHARE:
					if (shareEnabled) {
						// Shares the description of the chosen row, not of the currently playing
						// track, as a plain-text send intent.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeUtils.getAppTitle(this,
											themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Show the "Get Track Info" dialog.
							audioItem.getContentType().isLiveStream();
							// Stores the item and shows the progress dialog; onPrepareDialog for
							// DIALOG_PROGRESS then starts the actual fetch for pendingItem.
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Download-and-play and add-to-cache differ only in the autoplay flag; both skip
				// items that are not cacheable or are live streams.
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.getContentType().isLiveStream()) {
							// A connected cache service is called directly; otherwise the service
							// is started with a DOWNLOAD intent carrying the URI and the autoplay
							// flag.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else {
								Intent downloadIntent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								downloadIntent.putExtra("fast.iraqian.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 12: // add to cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.getContentType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else {
								Intent downloadIntent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								downloadIntent.putExtra("fast.iraqian.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // remove from cache
					// Removal calls cancelDownload on the connected cache service; without that
					// connection nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				// Groups 14 and 15 both play the track at the chosen index.
				case 14:
					playTrack(id);
					break;
				case 15:
					playTrack(id);
					break;
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; other rows do nothing.
				case 16: // pause
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.commitPlaylist();
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio64959.this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17: // stop
					if ((audioService != null) && (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.commitPlaylist();
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio64959.this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;
				// For the row now playing, the player seeks to 0 and the saved progress is reset;
				// for any other row only the saved progress for its URI is reset, which needs the
				// cache service. The list redraws whenever something changed.
				case 18: // start over
					if ((audioService != null) && (playlist != null)) {
						// Reset the seek position of the track.
						boolean needUpdate;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.commitPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(id), 0);
							}
							needUpdate = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(id), 0);
							needUpdate = true;
						}
						else {
							needUpdate = false;
						}
						if (needUpdate) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Uses the connected cache service when present, or else starts the service with a
				// DELETE intent for the item's URI.
				case 19: // delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else {
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unhandled groups return the default result directly and never reach the
					// retVal assignment.
					return super.onContextItemSelected(item);
			}
			// Every handled group reports true, even when its action did nothing.
			retVal = true;
		}
		else {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Initializes the activity.
	 * 
	 * @param savedInstanceState
	 *            Prior UI state, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The player controls come from a stub; when inflation returns no view the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) controls.findViewById(R.id.track_title);
				if (tv != null) {
					try {
						// A color the parser rejects leaves the layout's own color.
						tv.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Keep the default color.
					}
				}
			}
		}
		
		// Attach event handlers to the player controls.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// All six controls route to onClick; views missing from the layout are skipped.
		View shuffleModeBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleModeBox != null) {
			shuffleModeBox.setOnClickListener(this);
		}
		View repeatModeBox = findViewById(R.id.indicator_repeat_box);
		if (repeatModeBox != null) {
			repeatModeBox.setOnClickListener(this);
		}

		// Apply the theme to the action bar.
		if (themeId == -1) {
			// Resolved only while still -1, so the value is looked up once per instance.
			themeId = ThemeUtils.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeUtils.setupActionBar(actionBar, false, homeUpHelper
					.shouldUseHomeAsUp(this, "classic"));
			ThemeUtils.applyTheme(this, actionBar, themeId);
		}
		
		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio64959_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// A grey overlay with alpha 0x7F, about half opacity, drawn over the background image.
			int frostingColor = 0x7F333333;
			frostingView.setBackgroundColor(frostingColor);		}
		
		boolean gettingTrack = false;
		// Restores the state written by onSaveInstanceState; the keys must match those written
		// there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			// Was there a track info search in progress?
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or a visible dialog counts as getting a track, which forces an
			// age of 0 for the playlist load below.
			gettingTrack = (pendingItem != null) || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Reapplies the saved title so it survives rotation.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Always reset here, so a pending sync never carries over from an earlier instance.
		playlistSyncPending = false;

		// While the manager is already loading or expanding, no new request is started; only the
		// Refresh flags are set and the spinner resumes if it is expanding.
		boolean loadingOrExpanding = Audio64959_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			// see if any playlist managers are installed.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio64959_track_types, R.array.Audio64959_track_files);
		
			// An expandable playlist is loaded asynchronously and bound later by
			// PlaylistManagerReceiver; otherwise the playlist is built at once from the bundled
			// track arrays with the saved modes and bound immediately.
			if (playlistExpandable) { 
				needRefreshAction = true; // show the Refresh action item
				// An age of 0 while track info is showing or being fetched, one day otherwise.
				loadPlaylist((showingTrackInfo || gettingTrack) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// playlist for playing all the tracks in the app
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio64959/playlist_475979_503402_64959")
						.setTracks(this, R.array.Audio64959_track_files, R.array.Audio64959_track_titles, R.array.Audio64959_track_descriptions, R.array.Audio64959_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(this.getClass().getName())
						.build();
	
				// Enable the context menu.
				bindListAdapter(lv);
			}
		} else {
			// Only a fresh start recomputes expandability; after rotation the restored flags are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio64959_track_types, R.array.Audio64959_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio64959_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		UiHelper.setup(this);
		
		// Save rotation state on first run
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Group ids for the context-menu entries; onContextItemSelected switches on the same values.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;

	/**
	 * Creates the context menu.
	 * 
	 * @param menu
	 *            The menu.
	 * @param v
	 *            The View that invokes the menu.
	 * @param menuInfo
	 *            Information about the selected menu item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because only the list view is registered for context menus in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries use the raw list position as item id; onContextItemSelected adds listOffset
		// again to get the playlist index.
		int position = info.position + listOffset;
		boolean validPosition = (playlist != null) && playlist.isValidIndex(position);
		String title = null;
		if (validPosition) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				title = item.getTitle();
				menu.setHeaderTitle(title);
				// Track info is offered only when the item exists; the other entries depend only
				// on a valid position and their flags.
				menu.add(TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a cellular radio, matching the check in setRingtone.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog refreshes it every
	 * time it is shown.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Creates the custom dialogs needed by the app.
	 * 
	 * @param id
	 *            The ID of the dialog to be created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

			case DIALOG_ABOUT:
				dialog = AboutDialogs.createAboutDialog(this);
				break;

			case DIALOG_PROGRESS:
				// An indeterminate spinner shown while track info loads; cancelling it goes to
				// Audio64959LoadCancelListener.
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new Audio64959LoadCancelListener(this));
				break;

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title).setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new Audio64959DialogClickListener(this))
					   .setOnCancelListener(new Audio64959DialogCancelListener(this));
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates all the menus need by the app.
	 * 
	 * @param menu
	 *            The menu to be inflated.
	 * 
	 * @return True to display the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once, with the state at the time the menu is created.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share
					);
		}

		// Add the rest of the action items.
		inflater.inflate(R.menu.default_options_menu, menu);

		// Add or remove the Refresh action, as needed.
		if (needRefreshAction) {
			// Save the Refresh menu item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Keeps the Refresh item so the progress methods can swap its action view, and honors
			// a spinner request made before the menu existed.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			// Without a Refresh item, refreshMenuItem stays null and the progress methods only
			// update startProgressWhenReady.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** Frees up resources. */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// An unfinished metadata task is cancelled with interruption allowed and forgotten along
		// with its item.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		// Free up memory.
		if (backgroundImage != null) {
			// Clearing both the image and the background releases the drawables held by the view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Offset between list view positions and playlist indexes. It is never set, so it keeps its
	 * default value of 0.
	 */
	private int	listOffset;

	/**
	 * Responds to the user clicking a track in the list.
	 * 
	 * @param listView
	 *            The ListView that is being clicked in.
	 * @param view
	 *            The View within the ListView being clicked in.
	 * @param position
	 *            The position of the currently selected track.
	 * @param id
	 *            The row id of the currently selected track.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int trackPosition = position + listOffset;
		// Negative indexes are ignored; the default handling still runs.
		if (trackPosition >= 0) {
			playTrack(trackPosition);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Responds to user selection of options menu items.
	 * 
	 * @param item
	 *            The user's menu item selection.
	 * @return True if the selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					// Stop the service and release the player.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio64959.this,
							audioService.getClass());
					startService(stopIntent);
				}
				retVal = true;
				break;
			
			case R.id.refresh:
				// The scroll position is saved before expanding so bindListAdapter can restore it
				// when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				retVal = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				retVal = true;
				break;

			// The shuffle items leave retVal false, so after the mode changes the item still goes
			// on to ThemeUtils and the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					retVal = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					retVal = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					retVal = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;

			default:
				break;
		}
		// Otherwise let the theme selection or the default handling take it.
		return retVal || ThemeUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/** Cleans up prior to backgrounding. */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saves the list scroll and the playlist state each time the activity leaves the
		// foreground.
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Fills in the track info dialog, or starts retrieving the info for the
	 * selected track when the progress dialog is shown.
	 * 
	 * @param id
	 *            The ID of the dialog to be prepared.
	 * @param dialog
	 *            The dialog to be prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, shoutcast, description) shows its heading,
			// divider line and text only when its string is non-empty, and hides all three with
			// GONE otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the no-title string.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						titleText.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleText.setText(trackInfoTitle);
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view, so the saved offset is applied after the
							// current pass rather than at once.
							scrollView.post(new Audio64959ScrollToPositionRunnable(this, scrollView));
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getContentType().isLiveStream()) {
					// A URI equal to lastBadStreamUri skips the fetch and shows the info with
					// empty metadata.
					if (isNewMetadata(item.getUri())) {
						pendingItem = item;
						Audio64959TrackLoadListener callback = new Audio64959TrackLoadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.getUri() });
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					Audio64959TrackInfoCallback callback = new Audio64959TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AudioMetadataTask task = new AudioMetadataTask(callback);
						pendingTask = task;
						try {
							String fullName = item.getUri();
							// Example: folder "F" and URI "x.mp3" open "F/x.mp3"; an empty folder
							// opens the URI as it stands.
							String prefix = playlist != null ? playlist.getFolder() : "Audio64959/playlist_475979_503402_64959";
							if ((prefix != null) && !"".equals(prefix)) {
								fullName = prefix + "/" + fullName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fullName);
							task.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and an
							// updater is posted so the dialog still gets a result.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio64959TrackInfoUpdater(this, item));
							}
						}
					}
					else {
						FileTrackTask task = new FileTrackTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else if (uiHandler != null) {
				// With no pending item, an error notice is posted instead of starting a fetch.
				uiHandler.post(new Audio64959TrackInfoErrorNotifier(this));
			}
		}
	}

	/**
	 * False for a null URI and for the URI last recorded as bad; any other URI is treated as worth
	 * fetching.
	 */
	boolean isNewMetadata(String uri) {
		return (uri != null) && !uri.equals(lastBadStreamUri);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the saved modes are checked.
		MenuItem smodeItem = menu.findItem(R.id.shuffle_mode);
		if (smodeItem != null) {
			SubMenu smode = smodeItem.getSubMenu();
			if (smode != null) {
				PlayOrder mode = getPlaylistMode();
				int id = (mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = smode.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem rmodeItem = menu.findItem(R.id.repeat_mode);
		if (rmodeItem != null) {
			SubMenu rmode = rmodeItem.getSubMenu();
			if (rmode != null) {
				// OFF stays checked if the mode matches no case below.
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = rmode.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: status EXPANDED starts a new expansion, SAVED
		// reloads the file with a one-day age, and other statuses do nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart(); 

			PlaylistStatus status = Audio64959_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which runs after this method and applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}

	/** Prepares for display. */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/** Notes that the configuration is changing. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and the track info state.
	 * 
	 * @param savedInstanceState
	 *            The Bundle where the state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list state is also kept in the field, and onResume applies and clears it.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Only a non-null pending item is written, so onCreate reads null when no fetch was
		// running.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog shows; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Lets onCreate put the last title back before any service update arrives.
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player service and registers receivers for broadcasts from
	 * the player service, the SetRingtoneService and the playlist manager.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeUtils.updateActionBar(getSupportActionBar(), themeId);

		// The player type is read again on every start, so a changed preference applies the next
		// time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service.
		if (!serviceBound && !bindRequested) {
			// Binds only when neither bound nor already requested; the bind intent uses the START
			// action with player type 0.
			bindRequested = true;
			Intent intent = new Intent("fast.iraqian.audio.action.START", null, this, AudioService.class);
			intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Handle UI updates of service state.
		if (audioServiceReceiver == null) {
			// Each filter lists exactly the actions its receiver's onReceive checks; each receiver
			// is created and registered only while its field is null.
			IntentFilter playbackFilter = new IntentFilter("fast.iraqian.broadcast.STATE_CHANGED");
			playbackFilter.addAction("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("fast.iraqian.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("fast.iraqian.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("fast.iraqian.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio64959$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}

		// Handle ring tone setting updates.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("fast.iraqian.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("fast.iraqian.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio64959$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Handle playlist manager requests.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio64959$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Handle the seek bar.
		updateSeekBar();
	}

	/**
	 * Cleans up when backgrounding or exiting. Saves the current playlist if
	 * needed, unbinds from the player service and unregisters the broadcast
	 * receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();


		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio64959_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound || bindRequested) {
			// Unbinds even when a bind was only requested, releasing a binding whose connection
			// callback has not yet arrived.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// De-register for any service broadcasts.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up UI elements that are not used when not visible.
		trackTitleView = null;
		// Cached views are dropped so they are looked up again after a restart.
		seekBar = null;
		// Hides the spinner and clears any queued request to show it.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Handles updates to the program slider. */
	final void updateSeekBar() {
		// Looked up again on each call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Disabled while the service is missing or holds a different playlist.
			if ((audioService == null) || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					// The bar's range is the duration reported by the service, in the same units
					// as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int progress = audioService.getCurrentPosition();
					// A position of -1 is shown as 0 and "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {

						// While playing, the progress updater is scheduled one second out to keep
						// the bar moving.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio64959SeekBarListener(this));
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/** Resets the seek bar and the current time to zero. */
	void resetSeekBar() {
		// Looks up the seek bar if onStop cleared it, so a stop broadcast can still reset it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Stops the current time blinking and shows it. */
	void showCurrentTime() {
		if ((progressTimer != null) && (currentTimeView != null)) {
			progressTimer.stop();
			// Also forces the view visible, in case the blinking stopped while it was hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Makes the current time blink, as while paused. */
	void startTimeBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * Shows either the Play or the Pause button according to the current status
	 * of the playlist/program.
	 * 
	 * @param started True only if the playlist has been started with a track and the track is playing.
	 */
	void updatePlayButtons(boolean started) {
		// Pause shows only when started and the service holds this playlist, Play otherwise; when
		// both buttons exist exactly one is visible.
		boolean isRunning = started && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isRunning) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isRunning) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/** Asks the playlist manager to expand the playlist. */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("fast.iraqian.Audio64959.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio64959_PlaylistManager.class);

		// A new playlist with the saved modes is registered with the manager; the track array ids
		// tell the manager what to fill it with, and it saves the result after expanding.
		Playlist defaultPlaylist = new PlaylistBuilder(this).setFolder("Audio64959/playlist_475979_503402_64959")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(this.getClass().getName())
				.build();

		// On success the spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
		// it; if no playlist was built, a toast explains and the current playlist is rebound.
		if (defaultPlaylist != null) {
			Audio64959_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

			expandIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio64959_track_files);
			expandIntent.putExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio64959_track_titles);
			expandIntent.putExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio64959_track_descriptions);
			expandIntent.putExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio64959_track_types);
			expandIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio64959_playlist.json");
			expandIntent.putExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			// show the Refresh progress bar
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			String msg = getString(R.string.unable_to_expand_playlist);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

			bindListAdapter(getListView());
		}
	}

	/** Sets the total time in the "Duration" field. */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/** Sets the current time in the progress meter. */
	final void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Sets the title of the current track. */
	final void setTrackTitle(String text) {
		// Cache the title in case of rotation.
		statusText = text;

		// Get the title TextView if we do not already have it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/** Reads the repeat mode from the preferences, falling back to the playlist or the service. */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as OFF, and valueOf returns a constant or throws, so the
			// playlist and service fallbacks are reached only when getSharedPreferences returns
			// null; a stored string that is not a RepeatMode name makes valueOf throw.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/** Reads the shuffle mode from the preferences, falling back to the playlist or the service. */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Same scheme as getRepeatMode: a missing key reads as SEQUENTIAL, and the fallbacks
			// apply only without a preferences object.
			mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** Sets the shuffle and repeat icons from the saved modes. */
	void updateModeIcons() {
		// Reads both modes from the preferences, so the icons match what the next playlist will
		// receive.
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/** Sets the Shuffle image based on the play mode. */
	private void updateShuffleIcon(PlayOrder playMode) {
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (playMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/** Gives all playlists the specified shuffle mode. */
	private void setShuffleMode(PlayOrder mode, String msg) {
		if (playlist != null) {
			// The activity's playlist is reshuffled each time shuffle is chosen, even if it was
			// already shuffled.
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle(); // re-shuffle the playlist
			}
		}
		Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
		if (sp != null) {
			sp.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the
				// activity's, so a shared order stays in step; with no activity playlist it is
				// always reshuffled.
				boolean reshuffle = (playlist != null) ? !sp.hasSameOrder(playlist) : true;
				if (reshuffle) {
					sp.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, the form getPlaylistMode reads back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Shows a toast, reusing the previous one so it is replaced immediately.
	 * 
	 * @param msg The message to be shown.
	 */
	private void showToast(String msg) {

		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				// The empty initial text is replaced before every show.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/** Sets the repeat icon according to the repeat mode. */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}


	/** Gives all playlists the specified repeat mode. */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			// Repeat is set on the service itself, while setShuffleMode changes the service's
			// playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/** Asks the playlist manager to save the current playlist. */
	final void savePlaylist() {
		Intent saveIntent = new Intent("fast.iraqian.Audio64959.PlaylistManager.action.SAVE", null, this,
				Audio64959_PlaylistManager.class);

				saveIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio64959_playlist.json");

			// The manager saves whatever playlist is registered with it, so the current one is
			// registered just before the request.
			Audio64959_PlaylistManager.setCurrentPlaylist(playlist);
			startService(saveIntent);
	}

	/**
	 * True only when the service exists, a playlist exists and isSamePlaylist matches it with the
	 * service's playlist.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows the indeterminate progress animation in the upper right corner of
	 * the action bar.
	 */
	private void showRefreshProgress() {
		// Before the options menu exists the request is remembered, and onCreateOptionsMenu starts
		// the spinner then.
		if (refreshMenuItem != null) {
			int layout = R.layout.actionbar_indeterminate_progress;
			refreshMenuItem.setActionView(layout);
			startProgressWhenReady = false;
		}
		else { // action item not constructed yet
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the indeterminate progress animation in the upper right corner of
	 * the action bar.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null); // hides progress bar
		}
		// Cleared even without a menu item, so a queued show request is dropped.
		startProgressWhenReady = false;
	}

	/**
	 * Tells whether the phone has a cellular radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device counts as having a radio; otherwise every phone
		// type except PHONE_TYPE_NONE counts.
		boolean hasCellular = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasCellular;
	}

	/**
	 * Saves the list position and the playlist state to the preferences.
	 */
	private void saveListPosition() {
		// Save index and top position.
		int listIndex = getListView().getFirstVisiblePosition();
		// The first visible child's top offset lets bindListAdapter restore a partly scrolled row;
		// an empty list stores 0.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// Save the information.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				// The player state and the current track are written only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}
