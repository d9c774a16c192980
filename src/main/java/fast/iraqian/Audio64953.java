/*
 * Shows a fixed audio playlist as a list screen and controls a bound playback service from it.
 * List taps, context-menu entries, the transport buttons and the shuffle and repeat boxes each
 * become a service intent or a direct service call. The playlist is either built straight from
 * resource arrays or, when it is expandable, obtained from a separate playlist-manager service
 * that loads, expands and saves it and replies by broadcast. Three receivers, registered in
 * onStart and removed in onStop, carry player state, seek position and playlist results back into
 * the views and into the shared fields playlist, audioService and statusText. Shuffle and repeat
 * choices are written to shared preferences and read back on every query, so the stored value
 * outranks the playlist's or the service's own setting. Track info is fetched by a background task
 * behind a progress dialog, and its text survives recreation through the saved instance state.
 */
package fast.iraqian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * Implements OnClickListener itself, so a single onClick handles play, pause, stop, previous, next
 * and both indicator boxes, telling them apart by view id.
 */
public class Audio64953 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * Background task currently filling the track-info dialog. onPrepareDialog sets it,
	 * postTrackInfo clears it and onDestroy cancels it.
	 */
	InfoTask infoTask;
	private Audio64953CacheSyncTask cacheSyncTask;
	/**
	 * Stream URI that isNewMetadata treats as already tried. It is saved to and restored from the
	 * instance state under the key LastBad7Html.
	 */
	volatile String lastBadStreamUri;

	/**
	 * Null until the service connection supplies it, and cleared in onDestroy. Code in this class
	 * checks it for null, directly or through isPlaylistActive, before each use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheReady;

	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	/**
	 * -1 means the theme has not been read yet. onCreate fills it once from ThemeUtils, and the
	 * share text and action bar use it afterwards.
	 */
	int themeIndex = -1;

	/**
	 * Item whose info the progress dialog (id 3) is loading. It is saved across recreation under
	 * GettingTrackInfo and cleared once the info is posted or the asset cannot be opened.
	 */
	AudioItem pendingItem;
	/**
	 * When true, refreshList starts track 0 as soon as both a playlist and the service are
	 * available. onCreate resets it to false.
	 */
	boolean pendingAutoPlay;
	/**
	 * The activity's own playlist. Playlist-manager broadcasts replace it, and it is compared with
	 * the service's playlist to decide whether this screen is the one controlling playback.
	 */
	Playlist playlist;

	SeekBar seekBar;

	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A single reused toast, so repeated shuffle or repeat toggles replace the visible text
	 * instead of queuing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * serviceBound and bindRequested together stop onStart and playTrack from binding twice.
	 * onStop unbinds when either one is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	static boolean sFirstLaunch = true;

	/**
	 * These flags decide which context-menu entries are built and whether a chosen entry acts.
	 * shareActionEnabled decides whether the action-bar share provider stays in the menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resource
	 * arrays. It selects the load path in onCreate, the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * List scroll state captured in onSaveInstanceState, handed back to the list in onResume and
	 * then dropped.
	 */
	private Parcelable listState;
	/**
	 * Added to every adapter position to turn it into a playlist index, in list clicks,
	 * context-menu creation and context-menu handling alike.
	 */
	private int listOffset;

	private View trackInfoView;
	/**
	 * The last text written to the title. It is kept even while the view is missing, so
	 * onSaveInstanceState can store it and the receiver can compare it with the no-track string.
	 */
	String statusText;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
	 * playlists, and it survives recreation.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu then shows the spinner and the flag is cleared.
	 */
	private boolean progressWhenReady;
	boolean showingTrackInfo;
	/**
	 * Text for the sections of the track-info dialog, read in onPrepareDialog and saved and
	 * restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription, trackInfoTitle;
	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
	 * by a runnable that onPrepareDialog posts.
	 */
	int trackInfoScrollY;

	boolean blinkOn = false;
	/**
	 * Created during activity construction, so the runnables posted to it run on the main thread's
	 * message queue.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Both connections receive this activity. playTrack and onStart bind with audioConnection, and
	 * onStop unbinds it.
	 */
	private ServiceConnection audioConnection = new Audio64953AudioServiceConnection(
			this);
	private ServiceConnection cacheConnection = new Audio64953AudioCacheServiceConnection(
			this);

	/**
	 * The ticker is started only on the Paused state, and every other handled state stops it.
	 * progressUpdater is posted from refreshControls one second after a refresh while playing.
	 */
	ProgressTimer progressTicker = new ProgressTimer(
			new Audio64953VisibilityToggler(this));
	Runnable progressUpdater = new Audio64953ProgressUpdater(this);

	/**
	 * Mirrors the audio service's broadcasts into the views. It holds the activity directly and is
	 * registered only between onStart and onStop.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio64953 activity;

		public AudioServiceReceiver(Audio64953 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only react while the service plays this activity's playlist
			if (!this.activity.isPlaylistActive()) {
				return;
			}

			if ("fast.iraqian.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent
						.getStringExtra("fast.iraqian.extra.STATE");
				// PlayerState.valueOf throws if the STATE extra is null or not a constant name, so
				// every STATE_CHANGED broadcast must carry a valid name.
				final PlayerState playerState = PlayerState
						.valueOf(stateStr);

				switch (playerState) {
				case Stopped:
					this.activity.resetSeekBar();
					this.activity.updatePlayPauseButtons(false);
					this.activity.stopProgressTicker();

					// Clears the title on stop unless it already shows the no-track text, so that
					// placeholder survives a stop.
					if (this.activity.statusText != null
							&& !this.activity.statusText.equals(this.activity
									.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");
					}
					break;

				case Preparing:
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(this.activity.audioService
								.getNowPlayingText());
					}
					// While preparing, the pause button shows and the seek bar and time reset to
					// zero for the incoming track.
					this.activity.updatePlayPauseButtons(true);
					this.activity.stopProgressTicker();
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTime("0:00");
					break;

				case Playing:
					// refreshControls reloads the duration, position and title from the service
					// before the buttons are set.
					this.activity.refreshControls();
					this.activity.updatePlayPauseButtons(true);
					this.activity.stopProgressTicker();
					break;

				case Paused:
					this.activity.updatePlayPauseButtons(false);
					this.activity.startProgressTicker();
					break;

				default:
					break;
				}

				// Rows are redrawn after each state change, so per-row indicators follow the
				// player.
				BaseAdapter adapter = (BaseAdapter) this.activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fast.iraqian.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (this.activity.seekBar != null) {
					// A missing extra counts as position 0. The same value sets the bar and,
					// formatted by TimeFormatter, the current-time text.
					final int position = intent.getIntExtra(
							"fast.iraqian.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime(TimeFormatter
							.format(position));
				}
			} else if ("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("fast.iraqian.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked while the service is stopped and the title is not already the
				// placeholder, which matches the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = this.activity
							.getString(R.string.no_track);
				} else if (this.activity.audioService != null
						&& this.activity.audioService.getState() == PlayerState.Stopped
						&& this.activity.statusText != null
						&& !this.activity.statusText.equals(this.activity
								.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				this.activity.setTrackTitle(nowPlayingText);
			} else if (!"fast.iraqian.broadcast.TRACK_CHANGED".equals(action)
					&& "fast.iraqian.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR. TRACK_CHANGED is registered in onStart but matches no
				// branch, so it changes nothing here.
				final String errorMessage = intent
						.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts. See the note
	 * inside onReceive.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio64953 activity;

		public SetRingtoneReceiver(Audio64953 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Neither outcome is shown to the user
			if (!"fast.iraqian.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"fast.iraqian.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio64953 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's own, a failed load starts an expansion, and an expansion error clears the
	 * spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio64953 activity;

		public PlaylistManagerReceiver(Audio64953 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts true and turns false when the service is missing or holds a different
			// playlist. Only while it stays true is the activity's playlist pushed into the
			// service below.
			boolean matchesService = true;
			final String action = intent.getAction();

			if ("fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// && binds tighter than ||, so this is false only when a service exists and either
				// holds no playlist or holds the same one. Example: a service with no playlist
				// keeps matchesService true.
				if (this.activity.audioService == null
						|| this.activity.audioService.getPlaylist() != null
						&& !this.activity.audioService.getPlaylist().isSamePlaylist(
								this.activity.playlist)) {
					matchesService = false;
				}
				// Modes are read from preferences before the old playlist is replaced and are
				// stamped onto the new one, so the loaded file cannot override the user's stored
				// choice.
				final RepeatMode repeatMode = this.activity
						.getRepeatMode();
				final PlayOrder playOrder = this.activity
						.getPlaylistMode();
				// The result is handed over through the manager's static current playlist rather
				// than through the intent. A null result leaves everything unchanged.
				Playlist receivedPlaylist = Audio64953_PlaylistManager
						.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					this.activity.playlist = receivedPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setPlayOrder(playOrder);
					this.activity.syncServicePlaylist(this.activity.playlist);
					this.activity.refreshList(this.activity.getListView());
					this.activity.updateIndicators();

					// Saves the newly loaded playlist back through the manager's SAVE action.
					this.activity.savePlaylist();
					if (matchesService) {
						this.activity.audioService
								.setPlaylist(this.activity.playlist);
						this.activity.audioService.commitPlaylist();
					}
					this.activity.refreshControls();
					// Restarts the paused-state ticker when the service has this very playlist
					// paused.
					if (this.activity.audioService != null
							&& this.activity.isPlaylistActive()
							&& this.activity.audioService.getState() == PlayerState.Paused) {
						this.activity.startProgressTicker();
					}
				}
			} else if ("fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the load fails, the playlist is expanded again from the resource arrays.
				this.activity.expandPlaylist();
			} else if ("fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same match test as for PLAYLIST_LOADED. Unlike that branch, no save is requested
				// here, since expandPlaylist already asks the manager to save after expanding.
				if (this.activity.audioService == null
						|| this.activity.audioService.getPlaylist() != null
						&& !this.activity.audioService.getPlaylist().isSamePlaylist(
								this.activity.playlist)) {
					matchesService = false;
				}
				final RepeatMode repeatMode = this.activity
						.getRepeatMode();
				final PlayOrder playOrder = this.activity
						.getPlaylistMode();
				Playlist receivedPlaylist = Audio64953_PlaylistManager
						.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					this.activity.playlist = receivedPlaylist;
					this.activity.playlist.setRepeatMode(repeatMode);
					this.activity.playlist.setPlayOrder(playOrder);
					this.activity.syncServicePlaylist(this.activity.playlist);
					this.activity.refreshList(this.activity.getListView());
					this.activity.updateIndicators();
					if (matchesService) {
						this.activity.audioService
								.setPlaylist(this.activity.playlist);
						this.activity.audioService.commitPlaylist();
					}
				}
				// Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
				// is always cleared.
				this.activity.hideRefreshSpinner();
			} else if (!"fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "fast.iraqian.Audio64953.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				final String statusString = intent
						.getStringExtra("fast.iraqian.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status that is not a PlaylistStatus name, while a
					// missing extra is skipped by the null check. Only ERROR_EXPANDING has an
					// effect.
					final PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Formats a track as "Title (Album, Artist, Year)" using only the parts present, appends the
	 * URI when the item asks for it, and wraps the result in the listening_to string. Example:
	 * title "A", no album, artist "B", year "C" gives "A (B, C)", and title "A" alone gives "A".
	 * An item without a title uses its URI, and a null item yields the template with empty text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			final String trackTitle = audioItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				final String trackAlbum = audioItem.getAlbum();
				final String trackArtist = audioItem.getArtist();
				final String trackYear = audioItem.getYear();
				final boolean hasAlbum = trackAlbum != null
						&& trackAlbum.length() > 0;
				final boolean hasArtist = trackArtist != null
						&& trackArtist.length() > 0;
				final boolean hasYear = trackYear != null
						&& trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = nowPlayingText + trackTitle + " (";
					if (hasAlbum) {
						nowPlayingText = nowPlayingText + trackAlbum;
						if (hasArtist) {
							nowPlayingText = nowPlayingText + ", "
									+ trackArtist;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", "
									+ trackYear;
						}
					} else if (hasArtist) {
						nowPlayingText = nowPlayingText + trackArtist;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", "
									+ trackYear;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + trackYear;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = nowPlayingText + trackTitle;
				}
				// The URI follows the title text after one space.
				if (audioItem.showsUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText
							+ audioItem.getUri();
				}
			} else {
				// An item without a title falls back to its URI, or to empty text when that is
				// empty too.
				nowPlayingText = "";
				final String fileName = audioItem.getUri();
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = audioItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for the ringtone type the device has telephony. Each failure
	 * shows a long toast and starts nothing. On success SetRingtoneService receives the item, the
	 * playlist folder and the type, and reports back by broadcast.
	 */
	private void setRingtone(int trackIndex, int type) {
		AudioItem audioItem = null;
		final String externalStorageState = Environment
				.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.getContentType().isLiveStream()) {
						Toast.makeText(
								Audio64953.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Audio64953.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(
								Audio64953.this,
								SetRingtoneService.class);
						intent.putExtra(
								"fast.iraqian.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"fast.iraqian.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.getFolder());
						intent.putExtra(
								"fast.iraqian.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio64953.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						Audio64953.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio64953.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. onCreate
	 * passes one day or 0, and onRestart passes one day.
	 */
	private void requestPlaylistLoad(long maxAge) {
		final Intent intent = new Intent(
				"fast.iraqian.Audio64953.PlaylistManager.action.LOAD", null,
				this, Audio64953_PlaylistManager.class);
		intent.putExtra(
				"fast.iraqian.PlaylistManager.extra.FILENAME",
				"Audio64953_playlist.json");
		intent.putExtra(
				"fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call. Later calls only swap the current playlist into the
	 * existing adapter. Does nothing when the list view is null.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist,
						R.layout.audio_list_row_audio64953));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Restores the first visible row and its pixel offset written by saveListPosition.
			// Both default to 0, which is the top of the list.
			final SharedPreferences config = getPreferences(0);
			if (config != null) {
				final int defaultIndex = 0;
				final int defaultTop = 0;
				final int index = config.getInt("listIndex", defaultIndex);
				final int top = config.getInt("listTop", defaultTop);
				getListView().setSelectionFromTop(index, top);
			}

			// The flag stays set until both a playlist and the service are available, so a later
			// call can still perform the autoplay.
			if (this.pendingAutoPlay) {
				if (this.playlist != null && this.audioService != null) {
					boolean isCurrentPlaylist = this.playlist
							.isSamePlaylist(this.audioService.getPlaylist());
					// Starts track 0 only if the service is idle, or is paused on a different
					// playlist. A pause on this playlist is left alone.
					if (this.audioService.isIdle()
							|| (this.audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
					this.pendingAutoPlay = false;
				}
			}
		}
	}

	// Fills the track info fields from stream server metadata
	void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		// Compares by reference with the shared empty instance, so a separate object with blank
		// fields still takes the first branch.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// The stream's current song goes under the item title, separated by a blank line.
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.getTitle() + lineSeparator
						+ lineSeparator + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.getTitle();
			}
			// A nonzero stream status reads as online. The listener counts and the bitrate follow,
			// one per line, each formatted through a string resource.
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			this.trackInfoTitle = item.getTitle();
			this.trackInfoShoutcast = "";
		}
		// Stream metadata has no artist, album or year here, so onPrepareDialog's empty checks
		// hide those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the running task and the pending item first, so a later save no longer stores
	 * GettingTrackInfo, and then posts the dialog update to the main handler.
	 */
	void postTrackInfo(AudioItem item, final TrackMetadata metadata) {

		this.infoTask = null;
		this.pendingItem = null;

		if (this.mainHandler != null) {
			this.mainHandler.post(new Audio64953StreamInfoShower(this, item, metadata));
		}
	}

	/**
	 * Any order other than SHUFFLE shows the off icon. The missing-view case does nothing.
	 */
	private void updateShuffleIndicator(final PlayOrder playOrder) {
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist, reshuffling it on SHUFFLE, and then to the
	 * service's playlist. The service's list is reshuffled only when hasSameOrder reports a
	 * different order from the activity's, or when the activity has no playlist.
	 */
	private void setPlaylistMode(final PlayOrder playOrder,
			final String toastMsg) {
		if (this.playlist != null) {
			this.playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playOrder);

		// Stores the choice in the preferences file that getPlaylistMode reads, so every later
		// read returns it.
		final SharedPreferences prefs = getSharedPreferences(
				"fast.iraqian.AudioActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		// Null or empty messages skip the toast. The options-menu path passes null.
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist when present, updates the icon, and stores
	 * the choice under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getSharedPreferences(
				"fast.iraqian.AudioActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Forces the paused look when this screen's playlist is not the service's, so playback
		// started elsewhere never shows a pause button here. When both buttons exist, exactly one
		// is visible afterwards.
		isPlaying = isPlaying && isPlaylistActive();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with the cache service bound, a non-empty URI, and an existing file at the path
	 * the service gives for that URI.
	 */
	boolean isCached(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getPath(uri)).exists();
	}

	/**
	 * A null URI never counts as new.
	 */
	private boolean isNewMetadata(String url) {
		// Example: with lastBadStreamUri "x", a url of "x" returns false, so onPrepareDialog posts
		// empty metadata instead of starting a fetch.
		if (url != null && !url.equals(this.lastBadStreamUri)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the playlist's current index, pushes the playlist into the service with auto-resume
	 * off, and starts the play action with that index. It needs a list adapter, because the track
	 * is read from it. Nothing happens while the service is missing.
	 */
	void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		final AudioItem track = (AudioItem) getListAdapter().getItem(position);
		if (track != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.commitPlaylist();

				this.audioService.setAutoResume(false);

				final Intent intent = new Intent(
						this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
				intent.putExtra("fast.iraqian.extra.TRACK_INDEX", position);

				startService(intent);
				// Dropping the cached title view makes refreshControls call setTrackTitle with the
				// service's now-playing text, since it does so only when that reference is null.
				this.trackTitleView = null;
				// When not yet bound, binding with the same intent brings up the connection.
				// Otherwise the controls refresh right away.
				if (!this.serviceBound) {
					this.bindRequested = true;
					bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist receivedPlaylist) {
		if (this.audioService != null && receivedPlaylist != null) {
			final Playlist currentServicePlaylist = this.audioService
					.getPlaylist();
			if (currentServicePlaylist != null) {
				// Runs before the comparisons below.
				Playlist.beginCompare();
				// If the service already holds the activity's own instance, the index search is
				// skipped and only the state is copied. If it holds some other playlist, the early
				// return leaves the service untouched and commits nothing.
				if (!currentServicePlaylist.isSameInstance(this.playlist)) {
					if (!currentServicePlaylist.isSamePlaylist(receivedPlaylist)) {
						return;
					}
					// Keeps the service's own index while its item still matches the playing item.
					// Otherwise it searches the new playlist by item, then by URI. Example: the
					// service's index 3 now points at another item and the playing item is found
					// at 5 in the new list, so 5 is set. A result of -1 leaves the received index
					// unchanged.
					int foundIndex = currentServicePlaylist.getCurrentIndex();
					if (foundIndex == -1
							|| !AudioItem.isSame(
									currentServicePlaylist.getItem(foundIndex),
									this.audioService.getCurrentItem())) {
						final AudioItem currentServiceItem = this.audioService
								.getCurrentItem();
						if (currentServiceItem != null) {
							foundIndex = receivedPlaylist
									.indexOfItem(currentServiceItem);
							if (foundIndex == -1) {
								foundIndex = receivedPlaylist
										.indexOfUri(currentServiceItem.getUri());
							}
						} else {
							foundIndex = -1;
						}
					}
					if (receivedPlaylist.isValidIndex(foundIndex)) {
						receivedPlaylist.setCurrentIndex(foundIndex);
					}
				}
				// The received playlist takes the service's player state, so row indicators match
				// playback.
				receivedPlaylist.setPlayerState(this.audioService.getState());
			}
			// When the service had no playlist, the received one is handed over directly, with no
			// index search or state copy.
			this.audioService.setPlaylist(receivedPlaylist);
			this.audioService.commitPlaylist();
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types. Any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Looks the view up lazily and caches it. A missing view makes the call a no-op.
	 */
	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Cached like the total-time view. onStop clears the title and seek bar references but not
	 * this one.
	 */
	final void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Builds a playlist carrying folder, modes and owner without calling setTracks, publishes it
	 * as the manager's current playlist, and asks the manager to fill it from the four resource
	 * arrays and save it afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent(
				"fast.iraqian.Audio64953.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio64953_PlaylistManager.class);
		final Playlist receivedPlaylist = new PlaylistBuilder(this)
				.setFolder("Audio64953/playlist_475979_503402_64953")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();

		if (receivedPlaylist != null) {
			Audio64953_PlaylistManager.setCurrentPlaylist(receivedPlaylist);

			intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio64953_track_files);
			intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio64953_track_titles);
			intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio64953_track_descriptions);
			intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio64953_track_types);
			intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.FILENAME",
					"Audio64953_playlist.json");
			intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshSpinner();
		} else {
			// If the builder returns null, the existing playlist is redisplayed unchanged.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * statusText is recorded first, so the text is kept even when the view cannot be found.
	 */
	final void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The stored preference wins. The playlist, service and OFF fallbacks are used only when the
	 * preferences object is null. valueOf throws if the stored string is not a RepeatMode name,
	 * and setRepeatMode writes name() to keep it valid.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatModeFromAudioService = null;
		final SharedPreferences config = getSharedPreferences(
				"fast.iraqian.AudioActivity", 0);
		if (config != null) {
			final String defaultModeStr = RepeatMode.OFF.name();
			repeatModeFromAudioService = RepeatMode.valueOf(config.getString(
					"REPEAT_MODE", defaultModeStr));
		}

		if (repeatModeFromAudioService == null) {
			if (this.playlist != null) {
				repeatModeFromAudioService = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				repeatModeFromAudioService = this.audioService.getRepeatMode();
			} else {
				repeatModeFromAudioService = RepeatMode.OFF;
			}
		}

		return repeatModeFromAudioService;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default. setPlaylistMode
	 * writes the value as a PlayOrder name.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrderFromAudioService = null;
		final SharedPreferences config = getSharedPreferences(
				"fast.iraqian.AudioActivity", 0);
		if (config != null) {
			final String defaultModeStr = PlayOrder.SEQUENTIAL.name();
			playOrderFromAudioService = PlayOrder.valueOf(config.getString(
					"PLAYLIST_MODE", defaultModeStr));
		}

		if (playOrderFromAudioService == null) {
			if (this.playlist != null) {
				playOrderFromAudioService = this.playlist.getPlayOrder();
			} else if (this.audioService != null) {
				playOrderFromAudioService = this.audioService.getPlayOrder();
			} else {
				playOrderFromAudioService = PlayOrder.SEQUENTIAL;
			}
		}

		return playOrderFromAudioService;
	}

	/**
	 * Stores the first visible row and its top pixel offset (0 when the list has no children),
	 * plus the playlist's player state and current index, in the activity's private preferences
	 * that refreshList reads.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();

		SharedPreferences config = getPreferences(0);
		if (config != null) {
			SharedPreferences.Editor editor = config.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (this.playlist != null) {
					String playerStateStr = this.playlist.getPlayerState()
							.name();
					editor.putString("playerState", playerStateStr);
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service and a playlist both exist and isSamePlaylist matches them.
	 * Controls use it to choose between driving the service and moving only the local list.
	 */
	final boolean isPlaylistActive() {
		if (this.audioService == null) {
			return false;
		}
		if (this.playlist == null) {
			return false;
		}
		if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * Stops only when the time view was already looked up. Afterwards the view is made visible, so
	 * it is not left hidden once ticking stops.
	 */
	private void stopProgressTicker() {
		if (this.progressTicker != null && this.currentTimeView != null) {
			this.progressTicker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false,
	 * which hides and blocks the ringtone entry.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Text fallback chain: the service's now-playing text (unless it is the no-track string) plus
	 * the URI when shown; otherwise the playlist's current item through buildNowPlayingText;
	 * otherwise the app title in the listening_to template.
	 */
	private Intent buildShareIntent() {
		String statusText = "";
		if (this.audioService != null && this.audioService.hasCurrentTrack()) {
			String trackTitle = this.audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				statusText = getString(R.string.listening_to,
						trackTitle);
			}
			AudioItem currentItem = this.audioService.getCurrentItem();
			if (currentItem != null && currentItem.showsUri()) {
				if (statusText.length() > 0) {
					statusText = statusText + " ";
				}
				statusText = statusText + currentItem.getUri();
			}
		} else if (this.playlist != null
				&& this.playlist.getCurrentIndex() != -1) {
			statusText = buildNowPlayingText(this.playlist
					.getCurrentItem());
		}

		if (statusText.length() == 0) {
			statusText = getString(R.string.listening_to,
					ThemeUtils.getAppTitle(this,
					this.themeIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);

		return shareIntent;
	}

	/**
	 * Before the menu exists refreshItem is null, so the request is parked in progressWhenReady
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (this.refreshItem != null) {
			this.refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Looks up the seek bar if onStop dropped it, then zeroes the bar and the time text.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	final void hideRefreshSpinner() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call. The bar is disabled unless this playlist is active.
	 * Otherwise its max becomes the duration and its progress the service's position, and a
	 * position or duration of -1 shows 0:00.
	 */
	final void refreshControls() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlaylistActive()) {
				this.seekBar.setEnabled(false);
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is set here only when the view reference is null, which happens
					// after playTrack or onStop.
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService
								.getNowPlayingText());
					}
					int seekPosition = this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter
								.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter
								.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// While playing, progressUpdater runs one second later through the seek bar's
					// message queue.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A fresh listener is installed on each refresh, replacing the previous one.
				this.seekBar.setOnSeekBarChangeListener(new Audio64953SeekBarListener(
						this));
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Publishes this.playlist as the manager's current playlist before starting the SAVE action,
	 * which takes the playlist from there.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"fast.iraqian.Audio64953.PlaylistManager.action.SAVE", null,
				this, Audio64953_PlaylistManager.class);
		intent.putExtra(
				"fast.iraqian.PlaylistManager.extra.FILENAME",
				"Audio64953_playlist.json");
		Audio64953_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	void startProgressTicker() {
		if (this.progressTicker != null) {
			this.progressTicker.start();
		}
	}

	/**
	 * Both icons come from stored preferences, not from the playlist.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.commitPlaylist();

					final Intent intent = new Intent(this.audioService
							.getPlayAction(), null, this,
							this.audioService.getClass());

					// Starts at the playlist's current index, or at 0 when there is no playlist.
					// The playlist is committed to the service first, so the index refers to it.
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("fast.iraqian.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService
							.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService
							.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this playlist is the service's, previous and next go to the service.
				// Otherwise only the local current index moves and the rows redraw, without
				// starting playback.
				if (isPlaylistActive()) {
					startService(new Intent(this.audioService
							.getPreviousAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(this.audioService
							.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two orders and toasts the new state.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Item ids carry the adapter position and group ids carry the action, as set in
	 * onCreateContextMenu. listOffset turns the position into a playlist index. Unknown groups,
	 * and an id of -1, go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;

		final int position = item.getItemId();
		if (position != -1) {
			final int trackIndex = this.listOffset + position;

			switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
			// while its flag is on.
			case 1:
				if (this.ringtoneEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (this.notificationEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (this.alarmEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			// Builds a plain-text send intent from the track's text, or from the app title when
			// that text is empty. A missing playlist or item shows a toast instead.
			case 4:
				if (this.shareEnabled) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						final AudioItem trackFromList = this.playlist
								.getItem(trackIndex);
						if (trackFromList != null) {
							final String statusText = buildNowPlayingText(trackFromList);

							if (statusText.length() == 0) {
								String appName = ThemeUtils
										.getAppTitle(this,
												this.themeIndex);
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												getString(R.string.listening_to,
														appName));
							} else {
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										statusText);
							}
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Remembers the item and opens progress dialog 3. onPrepareDialog then starts the
			// fetch that fills dialog 2.
			case 6:
				if (this.playlist != null) {
					final AudioItem trackFromList = this.playlist
							.getItem(trackIndex);
					if (trackFromList != null) {
						this.pendingItem = trackFromList;
						showDialog(3);
					}
				}
				break;

			// Groups 11 and 12 download a cacheable, non-live track with autoplay true and false
			// respectively, through the bound cache service when present and otherwise by a
			// DOWNLOAD intent. Both paths end up returning true.
			case 11:
				if (this.playlist != null) {
					final AudioItem trackFromList = this.playlist
							.getItem(trackIndex);
					if (trackFromList != null
							&& trackFromList.isCacheable()
							&& !trackFromList.getContentType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(trackFromList.getUri(),
									false, true);
							return true;
						} else {
							final Intent intent = new Intent(
									"fast.iraqian.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("fast.iraqian.extra.FROM_URI",
									trackFromList.getUri());
							intent.putExtra(
									"fast.iraqian.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if (this.playlist != null) {
					final AudioItem trackFromList = this.playlist
							.getItem(trackIndex);
					if (trackFromList != null
							&& trackFromList.isCacheable()
							&& !trackFromList.getContentType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(trackFromList.getUri(),
									false, false);
							return true;
						} else {
							final Intent intent = new Intent(
									"fast.iraqian.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("fast.iraqian.extra.FROM_URI",
									trackFromList.getUri());
							intent.putExtra(
									"fast.iraqian.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			// Cancels a download only while the cache service is bound.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem trackFromList = this.playlist
							.getItem(trackIndex);
					if (trackFromList != null) {
						this.cacheService
								.cancelDownload(trackFromList.getUri());
					}
				}
				break;

			// Groups 14 and 15 both simply play the chosen track.
			case 14:
				playTrack(trackIndex);
				break;

			case 15:
				playTrack(trackIndex);
				break;

			// Pauses only when the chosen track is the one the service is currently playing from
			// this playlist, committing the playlist and turning auto-resume off first.
			case 16:
				if (this.audioService != null) {
					if (this.playlist != null) {
						boolean inPlaylist = this.playlist
								.isSamePlaylist(this.audioService
										.getPlaylist());
						if (inPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.commitPlaylist();

							this.audioService.setAutoResume(false);

							startService(new Intent(this.audioService
									.getPauseAction(), null, this,
									this.audioService.getClass()));
						}
					}
				}
				break;

			// Stops under the same condition as the pause entry.
			case 17:
				if (this.audioService != null) {
					if (this.playlist != null) {
						if (this.playlist
								.isSamePlaylist(this.audioService
										.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.commitPlaylist();
							this.audioService.setAutoResume(false);
							startService(new Intent(this.audioService
									.getStopAction(), null, this,
									this.audioService.getClass()));
						}
					}
				}
				break;

			// For the current track, seeks to 0 and resets its cached progress. For any other
			// track, only the cached progress is reset, when the cache service exists. Rows redraw
			// only if something changed.
			case 18:
				if (this.audioService != null) {
					if (this.playlist != null) {
						boolean doRefresh = false;

						if (this.playlist
								.isSamePlaylist(this.audioService
										.getPlaylist())
								&& this.playlist.isCurrentIndex(trackIndex)) {
							this.audioService.commitPlaylist();
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(
										this.playlist.getItemUri(trackIndex), 0);
							}
							doRefresh = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getItemUri(trackIndex), 0);
							doRefresh = true;
						}
						if (doRefresh) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Deletes the cached copy, through the bound cache service or a DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem trackFromList = this.playlist
							.getItem(trackIndex);
					if (trackFromList != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(trackFromList
									.getUri());
							return true;
						} else {
							final Intent intent = new Intent(
									"fast.iraqian.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("fast.iraqian.extra.FROM_URI",
									trackFromList.getUri());
							startService(intent);
							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Builds the views and listeners, restores saved track-info and status state, then picks a
	 * playlist path. If the manager is already busy it only records expandability and may show the
	 * spinner. An expandable playlist is requested from the manager. Otherwise the playlist is
	 * built from resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep their own view id, so the findViewById calls
			// below still find them.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView) inflated
						.findViewById(R.id.track_title);
				if (titleText != null) {
					// A color string that fails to parse leaves the default text color in place.
					try {
						titleText.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
					}
				}
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// Reads the theme only once, so an index already set is kept.
		if (this.themeIndex == -1) {
			this.themeIndex = ThemeUtils.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeUtils.setupActionBar(actionBar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ThemeUtils.applyTheme(this, actionBar, this.themeIndex);
		}

		ListView listView = getListView();
		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage, getResources(),
					R.drawable.audio64953_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Track info counts as pending when a fetch was in progress or the dialog was open at
			// save time.
			trackInfoPending = this.pendingItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Restores the title text even before the service reports anything.
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		this.pendingAutoPlay = false;

		if (Audio64953_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only a fresh start computes expandability here. A recreation keeps the saved values.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio64953_track_types,
						R.array.Audio64953_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio64953_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio64953_track_types,
					R.array.Audio64953_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Example: with no dialog open and no fetch pending, a one-day max age is passed;
				// otherwise 0 is passed.
				requestPlaylistLoad((!this.showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays with
				// the stored modes and displayed without waiting on a service.
				this.playlist = new PlaylistBuilder(this)
						.setFolder("Audio64953/playlist_475979_503402_64953")
						.setTracks(this, R.array.Audio64953_track_files,
								R.array.Audio64953_track_titles,
								R.array.Audio64953_track_descriptions,
								R.array.Audio64953_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName()).build();
				refreshList(listView);
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this,
				rootLayout);

		UiHelper.setup(this);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds entries only for a valid playlist index. Item ids hold the adapter position, to which
	 * onContextItemSelected adds listOffset again. The ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = adapterInfo.position + this.listOffset;
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, adapterInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Group ids here must match the cases handled in onContextItemSelected.
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, adapterInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, adapterInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, adapterInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, adapterInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids: 0 is the about box, 2 the track info, and 3 an indeterminate progress dialog
	 * while the info loads. The track-info view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;

		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			this.trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio64953DialogClickListener(this))
					.setOnCancelListener(new Audio64953DialogCancelListener(this)).create();
			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new Audio64953LoadCancelListener(this));
			dialog = pd;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share intent is built once, when the menu is created, so it holds the text current at
	 * that moment. The refresh item is kept only when needRefresh is set, and a parked spinner
	 * request is honoured there.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionEnabled) {
			com.actionbarsherlock.view.MenuItem shareItem = menu
					.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);

		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info task and drops the service reference and the background drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View listItem,
			int position, long id) {
		// A row click plays the track at the offset position. Negative indexes are ignored.
		int trackIndex = this.listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, listItem, position, id);
	}

	/**
	 * The shuffle entries leave handled false, so after applying the mode the item still reaches
	 * ThemeUtils and super. The repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.stop:
			handled = true;
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			break;

		case R.id.refresh:
			handled = true;
			saveListPosition();
			expandPlaylist();
			break;

		case R.id.share:
			handled = true;
			startActivity(buildShareIntent());
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;

		// Always answers with a no-current-track toast.
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}

		if (!handled && ThemeUtils.handleOptionsItem(this, item)) {
			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The saved position is restored by refreshList when the list is next filled.
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each section only when its text is non-empty and otherwise hides its heading,
	 * line and text. An empty title shows the no-title string. Dialog 3 starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the saved scroll offset is applied after the dialog lays
							// out its text.
							sv.post(new Audio64953ScrollToPositionRunnable(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams go to MetadataFetchTask. Other items are assets opened from the
				// folder path, or other URIs read by FileTrackTask.
				if (item.getContentType().isLiveStream()) {
					// A stream URI equal to lastBadStreamUri skips the network fetch and shows empty
					// metadata.
					if (isNewMetadata(item.getUri())) {
						this.pendingItem = item;
						Audio64953TrackLoadListener trackLoadListener = new Audio64953TrackLoadListener(
								this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								trackLoadListener);
						this.infoTask = metadataTask;
						metadataTask.execute(new String[] { item.getUri() });
					} else {
						postTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					Audio64953TrackInfoCallback trackLoadCallback = new Audio64953TrackInfoCallback(
							this, item);
					if (item.isAsset()) {
						AudioMetadataTask audioMetadataTask = new AudioMetadataTask(
								trackLoadCallback);
						this.infoTask = audioMetadataTask;
						try {
							String filename = item.getUri();
							// Without a playlist the built-in folder is used. An empty folder
							// means the URI is used as the asset path itself.
							String folder = this.playlist != null ? this.playlist.getFolder()
									: "Audio64953/playlist_475979_503402_64953";
							String trackFileName;
							if (folder != null && !"".equals(folder)) {
								trackFileName = folder + "/" + filename;
							} else {
								trackFileName = filename;
							}
							AssetFileDescriptor fileDescriptor = getAssets()
									.openFd(trackFileName);
							audioMetadataTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.mainHandler != null) {
								this.mainHandler
										.post(new Audio64953TrackInfoUpdater(this, item));
							}
						}
					} else {
						FileTrackTask fileLoadTask = new FileTrackTask(
								trackLoadCallback);
						this.infoTask = fileLoadTask;
						fileLoadTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (this.mainHandler != null) {
				// With no pending item, an error notifier is posted instead.
				this.mainHandler.post(new Audio64953TrackInfoErrorNotifier(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleItem = null;
				PlayOrder playOrder = getPlaylistMode();
				if (playOrder == PlayOrder.SEQUENTIAL) {
					shuffleItem = shuffleSubMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = shuffleSubMenu
							.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int menuId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = repeatModeSubMenu.findItem(menuId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies only to expandable playlists. An EXPANDED status re-expands and a SAVED status
	 * reloads with a one-day max age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio64953_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is handed to the list in onResume and then dropped.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// the flag.
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys written here must match those read in onCreate and onRestoreInstanceState. The dialog's
	 * scroll offset is captured only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View sv = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeUtils.updateActionBar(getSupportActionBar(), this.themeIndex);

		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested is set before binding, so a second onStart before the connection arrives
		// does not bind again.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startIntent = new Intent("fast.iraqian.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
			bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop clears
		// the fields, so every start registers exactly once.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fast.iraqian.broadcast.STATE_CHANGED");
			filter.addAction("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fast.iraqian.broadcast.POSITION_CHANGED");
			filter.addAction("fast.iraqian.broadcast.TRACK_CHANGED");
			filter.addAction("fast.iraqian.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fast.iraqian.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fast.iraqian.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fast.iraqian.Audio64953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fast.iraqian.Audio64953.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// With no service yet this disables the seek bar, and a later refresh enables it.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (this.playlistExpandable
				&& !Audio64953_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinds when either a bind happened or one was requested, then clears both flags so the
		// next onStart binds again.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these references makes the next refresh look the views up again.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshSpinner();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
