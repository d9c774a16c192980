/*
 * Runs a playlist screen with media controls on top of a bound AudioService. A playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio65140_PlaylistManager, whose broadcasts later set the playlist field and bring the list,
 * mode indicators and service in line. Service broadcasts drive the play/pause buttons, seek bar
 * and blinking time. Taps and context menu choices send service intents, store modes in shared
 * preferences, or hand items to the ringtone, cache and share paths. Track info uses dialog 3 to
 * start a loader and dialog 2 to show the fields it fills.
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

public class Audio65140 extends SherlockListActivity implements View.OnClickListener
{
	static boolean sFirstLaunch = true;
	/**
	 * Shared by all instances; onCreate asks it whether the action bar should show home as up.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	
	//** Views
	private TextView trackTitleView;
	/**
	 * Package-visible so the receivers and runnables can move it. onStop sets it to null and
	 * updateSeekBar or resetSeekBar look it up again.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText; the blink toggler and stopProgressBlink do nothing
	 * while it is still null.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	//** Remembers current theme
	int theme = -1;
	
	//** Indicates whether track info dialog is showing
	boolean showingTrackInfo;

	//** Playlist expansion state
	private boolean playlistExpandable;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * it is true. Saved and restored across recreation.
	 */
	private boolean refreshNeeded;

	//** True if onRetainNonConfigurationInstance() was called 
	private boolean retainingConfig;
	
	//** For restoring list position after screen rotation
	private Parcelable listState;
	
	//** For displaying refresh progress action view when needed
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean showProgressPending;
	
	//** Text shown in the track title view
	String statusText;
	
	//** Context menu and share options
	private boolean ringtoneEnabled = true; 
	/**
	 * Each flag gates both adding the matching context menu entry and acting on it; all start true
	 * and nothing in this class changes them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	//** Get track info dialog
	InfoTask infoLoader;
	/**
	 * The item dialog 3 should load. It is set before showDialog(3), cleared when a result arrives
	 * or the loader fails, and written to the saved state in onSaveInstanceState.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Written from the stream loader's error callback, which may run off the UI thread, hence
	 * volatile. A live stream whose URI equals this one is not fetched again.
	 */
	volatile String lastBadStreamUri;
	
	//** Populate track info dialog
	private View trackInfoView;
	/**
	 * These six fields are filled by the track info callbacks and setStreamTrackInfo and read by
	 * onPrepareDialog(2). A null or empty field hides its section, except the title, which falls
	 * back to a placeholder.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and restored after layout
	 * by the posted scroll runnable.
	 */
	int scrollY;
	
	//** Progress indicator that updates current time view
	private final Handler handler = new Handler();
	/**
	 * Drives the blinking current time while paused by running the toggler, which flips the time
	 * view's visibility and blinkOn; startProgressBlink and stopProgressBlink start and stop it.
	 */
	ProgressTimer progressIndicator = new ProgressTimer(new Audio65140VisibilityToggler(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar runs while the service is playing.
	 */
	Runnable seekUpdater = new Audio65140ProgressUpdater(this);

	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	//** Offset of the first list row in the playlist
	private int listOffset;

	/**
	 * Built locally for a fixed playlist, or taken from Audio65140_PlaylistManager when a load or
	 * expand broadcast arrives. It can be null until then, so every use checks it.
	 */
	Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, created on first use, so a new message replaces the text of
	 * the same toast.
	 */
	private Toast toast = null;
	/**
	 * Visibility the toggler applies next; it flips on each toggle.
	 */
	boolean blinkOn = false;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private Audio65140CacheSyncTask cacheSyncTask;
	boolean cacheServiceBound;
	/**
	 * Null until a cache service is bound. isCached and the download, delete, cancel and progress
	 * menu actions check it, and either fall back to service intents or skip.
	 */
	AudioCacheService audioCacheService;
	
	//--------------------------------------------------------------------------------

	/**
	 * Builds the "listening to" text for an item: the title,
	 * then the non-empty artist, album and year in parentheses, joined by ", ", then the URI if
	 * the item shows it. An untitled item falls back to its URI alone, and a null item to an empty
	 * name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		
		if (item != null)
		{
			nowPlayingText = item.getTitle();
			if (nowPlayingText == null || nowPlayingText.length() <= 0)
			{
				String trackUri = item.getUri();
				if (trackUri != null && trackUri.length() > 0)
				{					
					// The URI stands in for a missing title; the bracket and showsUri steps are
					// skipped in this branch.
					nowPlayingText = item.getUri();
				}
				else
				{					
					nowPlayingText = "";
				}
			}
			else
			{					
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear)
				{					
					// Example: title "Song", artist "Band", no album, year "1999" gives "Song
					// (Band, 1999)"; with only an album "Best" it gives "Song (Best)".
					nowPlayingText += " (";
					if (hasArtist)
					{
						nowPlayingText += artist;
						if (hasAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;
						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				// A titled item that shows its URI gets it appended after one space, following the
				// bracketed part if any.
				if (item.showsUri())
				{					
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		}

		String listeningTo = getString(R.string.listening_to, nowPlayingText);
		return listeningTo;
	}
	
	/**
	 * Hands the item at the given playlist index to SetRingtoneService
	 * as a ringtone, notification or alarm sound. Every refusal shows a toast instead. The order
	 * of checks is: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a telephony-capable device for the ringtone type only. type must be one of the
	 * three RingtoneManager types, or getRingtoneTypeName throws.
	 */
	private void setRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An invalid index leaves item null, which falls to the could-not-get-item toast.
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.getContentType().isLiveStream())
					{
						// Stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (isGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The work is done by SetRingtoneService; the activity listens for its
						// RINGTONE_SET and ERROR actions through SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						// Only the ringtone type is refused on a device without telephony;
						// notification and alarm sounds still go through.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{					
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{			
			// No external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	//*
	//**	Asks the playlist manager to load the saved playlist
	//**
	private void loadPlaylist(long maxAgeMillis)
	{
		// Callers pass one day (1000 × 60 × 60 × 24 = 86,400,000 ms) or 0. PlaylistManagerReceiver
		// handles the LOADED and NOT_LOADED answers to this request.
		Intent intent = new Intent("fast.iraqian.Audio65140.PlaylistManager.action.LOAD", null, this, Audio65140_PlaylistManager.class);
		intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio65140_playlist.json");
		intent.putExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	//*
	//**	Asks the playlist manager to expand the playlist
	//**
	final void expandPlaylist()
	{
		Intent intent = new Intent("fast.iraqian.Audio65140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio65140_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// The built playlist carries only folder, modes and owner class; the track data goes to
		// the manager as the four resource array ids below.
		Playlist playlist = builder.setFolder("Audio65140/playlist_475979_503402_65140").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
		if (playlist != null)
		{
			// Stored in the manager's static slot before the service starts, so the
			// PLAYLIST_EXPANDED handler can read it back with getCurrentPlaylist.
			Audio65140_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65140_track_files);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65140_track_titles);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65140_track_descriptions);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65140_track_types);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio65140_playlist.json");
			intent.putExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner is shown now or, if the menu is not built yet, parked in
			// showProgressPending until it is.
			showExpandProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// On failure the list is rebound to whatever playlist the activity already holds,
			// which may be null.
			refreshTrackList(this.getListView());
		}
	}

	//*
	//**	Binds the playlist to the list and restores the list position
	//**
	void refreshTrackList(ListView listView)
	{
		if (listView != null)
		{
			// The adapter is created once; later calls only swap its playlist, which may be null
			// before a load finishes.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio65140));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Restores the pair savePlaybackPosition wrote to the activity's private
				// preferences; with nothing stored it scrolls to row 0 with offset 0.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// pendingAutoPlay stays set until both playlist and service exist, so a later refresh
			// can still start track 0. It plays only if the service is idle, or paused on a
			// different playlist.
			if (pendingAutoPlay)
			{
				if (playlist != null && audioService != null)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isIdle() || (audioService.isPaused() && !isPlayingPlaylist))
					{
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}

	//*
	//**	Fills the track info fields from stream metadata
	//**
	static void setStreamTrackInfo(Audio65140 audio, AudioItem item, TrackMetadata metadata)
	{
		// Both null and TrackMetadata.empty(), which onPrepareDialog passes for a stream that
		// failed before, give the plain title and an empty stream section.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			// With a song title, the title reads item title, a blank line, then the song: "Radio"
			// and "Tune" become "Radio", two line separators, "Tune".
			if (metadata.getSongTitle().length() > 0)
			{
				audio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				audio.trackInfoTitle = item.getTitle();
			}
			// Five lines joined by the platform line separator: online or offline (any non-zero
			// status counts as online), current and unique listeners, peak, maximum, and bitrate.
			audio.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? audio.getString(R.string.metadata_status_online)
							: audio.getString(R.string.metadata_status_offline)).append(newline)
					.append(audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners())).append(newline)
					.append(audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(newline)
					.append(audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(newline)
					.append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// Streams carry no tag fields, so artist, album and year are always emptied and their
		// sections hidden.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the loader state at once and posts the dialog swap to the UI handler. Posting also
	 * keeps removeDialog(3) out of onPrepareDialog(3), which calls this for a stream that failed
	 * before.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{	
		infoLoader = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Audio65140StreamInfoShower(this, item, metadata));
		}
	}

	//*
	//**	Updates image view based on current shuffle mode
	//**
	private void updateShuffleIndicator(PlayOrder currentMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// Any order other than SHUFFLE shows the off icon.
			switch (currentMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	//*
	//**	Sets shuffle mode and stores it in preferences
	//**
	private void setShuffleMode(PlayOrder mode, String text)
	{
		Playlist servicePlaylist = null;
		if (playlist != null)
		{
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
			{
				// Switching to shuffle reshuffles the screen's playlist each time, even if it was
				// already in shuffle order.
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
			{
				// The service's copy is reshuffled only when its order differs from the screen's;
				// when the orders already match, shuffling again would make them differ, so it is
				// skipped.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored in the named preferences file that getPlaylistMode reads back; commit writes
		// synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	//*
	//**	Updates image view based on current repeat mode
	//**
	private void updateRepeatIndicator(RepeatMode currentMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (currentMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	//*
	//**	Sets repeat mode and store in preferences
	//**
	private void setRepeatMode(RepeatMode mode, String text)
	{
		// Unlike shuffle, the repeat mode is set on the service itself rather than on the
		// service's playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	//*
	//**	Updates play and pause buttons based on current playback state
	//**
	void updatePlayPauseButtons(boolean playing)
	{
		boolean shouldShowPauseButton = false;
		// Exactly one of the two buttons is shown: pause only when playing is true and the service
		// plays this playlist, play otherwise.
		if (playing && isPlayingPlaylist())
		{
			shouldShowPauseButton = true;
		}
		// Looked up again if still null, as onCreate may not have found the button.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldShowPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldShowPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//*
	//**	Checks whether the given item has a cached file
	//**
	static boolean isCached(Audio65140 audio, String uri)
	{
		// True only for a non-empty URI whose cache path, as reported by the cache service, exists
		// on disk; without a bound cache service it is false.
		return audio.audioCacheService != null && uri != null && uri.length() > 0 && new File(audio.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null URI other than the one that failed last. A null URI is never new, so
	 * such a live item goes straight to the empty-metadata path.
	 */
	boolean isNewMetadata(String track)
	{
		boolean isDifferent = false;
		if (track != null)
		{
			if (!track.equals(lastBadStreamUri))
			{
				isDifferent = true;
			}
		}
		return isDifferent;
	}

	//*
	//**	Starts playback of the given track
	//**
	private void playTrack(int which)
	{
		if (playlist != null)
		{
			// The index is set on the playlist even when the service is not bound yet.
			playlist.setCurrentIndex(which);
		}
		// Precondition: a list adapter exists, since getListAdapter() is used without a null
		// check; which is an adapter position.
		AudioItem item = (AudioItem)getListAdapter().getItem(which); 
		if (item != null && audioService != null)
		{
			// The service receives this playlist, and the play intent carries the index to start
			// from; auto-resume is switched off.
			audioService.setPlaylist(playlist);
			audioService.commitPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("fast.iraqian.extra.TRACK_INDEX", which);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title from the service's
			// now-playing text again.
			trackTitleView = null;
			// If not bound yet, the same intent is used to bind; setting bindRequested keeps
			// onStart from binding a second time.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	//*
	//**	Hands a new playlist to the audio service, keeping its current track where possible
	//**
	static void applyPlaylist(Audio65140 audio, Playlist newPlaylist)
	{
		if (audio.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginCompare();
				// Three cases: the service already holds the screen's current instance, so only
				// its state is copied; it holds an equal playlist, so the new one takes over the
				// service's track position; or it holds a different playlist, which is left
				// playing untouched.
				if (servicePlaylist.isSameInstance(audio.playlist))
				{
					// Service already plays this playlist
				}
				else if (servicePlaylist.isSamePlaylist(newPlaylist))
				{
					//** Use service track position if it matches the service track, otherwise look up the current item
					int trackPosition = servicePlaylist.getCurrentIndex();
					// The service's index is used only if the item there is the one it is playing;
					// otherwise the playing item is looked up in the new list, first as an item,
					// then by URI. Example: index 4 holds another item while the playing one sits
					// at 2 in the new list, so 2 is used.
					if (trackPosition == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackPosition), audio.audioService.getCurrentItem()))
					{
						//** Set according to currently playing track based on URL or filename
						AudioItem audioItem = audio.audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackPosition = newPlaylist.indexOfItem(audioItem);
							if (trackPosition == -1)
							{
								String url = audioItem.getUri();
								trackPosition = newPlaylist.indexOfUri(url);
							}
						}
						else
						{
							trackPosition = -1;
						}
					}
					// An index still -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackPosition))
					{
						newPlaylist.setCurrentIndex(trackPosition);
					}
				}
				else
				{
					return;
				}
				newPlaylist.setPlayerState(audio.audioService.getState());
			}
			// With no service playlist at all, the new playlist is handed over directly without
			// copying any state.
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.commitPlaylist();
		}
	}

	//*
	//**	Shows a toast if text is currently positive length
	//**
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{			
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	final void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{			
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the text survives in
	 * onSaveInstanceState and in the receivers' "no track" checks.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{			
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The shared prefs win, defaulting to OFF when no value is stored.
	 * RepeatMode.valueOf throws on an unknown stored name instead of returning null. So the
	 * fallbacks to the playlist and then the service apply only when the prefs object itself is
	 * null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode: the stored name wins, SEQUENTIAL by default, and valueOf throws
	 * on an unknown name, so the playlist and service fallbacks apply only without a preferences
	 * object.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String playlistModeName = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playlistMode = PlayOrder.valueOf(playlistModeName);
		}
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlayOrder();
			}
			else
			{
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	//*
	//**	Saves list position and playlist state
	//**
	private void savePlaybackPosition()
	{
		// The first visible row and its pixel offset are stored so refreshTrackList can call
		// setSelectionFromTop with the same pair; with no child view the offset is 0.
		int listIndex = getListView().getFirstVisiblePosition(); 
		View child = getListView().getChildAt(0);
		int listTop = child == null ? 0 : child.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
				{
					String playerStateName = playlist.getPlayerState().name();
					editor.putString("playerState", playerStateName);
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//*
	//**	Resets the progress indicator and shows the current time view
	//**
	static void stopProgressBlink(Audio65140 audio)
	{
		// Both the timer and the view must exist; the view is set visible so stopping never leaves
		// the time hidden mid-blink.
		if (audio.progressIndicator != null && audio.currentTimeView != null)
		{
			audio.progressIndicator.stop();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isGsmPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Any phone type other than NONE counts, and a missing TelephonyManager counts as a phone
		// as well.
		boolean gsm = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return gsm;
	}

	/**
	 * Share text is chosen in this order: the service's
	 * now-playing text while it has a track, then the playlist's current item, then the station
	 * label. The "no track" placeholder is ignored, so it is never shared.
	 */
	private Intent createShareIntent()
	{
		String listeningTo = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				listeningTo = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			// The item's URI is appended even when the now-playing text was skipped, in which case
			// the bare URI is shared without the listening_to wording.
			if (item != null && item.showsUri())
			{
				if (listeningTo.length() > 0)
				{
					listeningTo += " ";
				}
				listeningTo += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			listeningTo = buildNowPlayingText(item);
		}
		// The app title for the current theme is the last fallback when nothing else produced
		// text.
		if (listeningTo.length() == 0)
		{
			String stationLabel = ThemeUtils.getAppTitle(this, theme);
			listeningTo = getString(R.string.listening_to, stationLabel);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return intent;
	}

	private void showExpandProgress()
	{
		// The menu item exists only after onCreateOptionsMenu ran with refreshNeeded set; until
		// then the request is parked in showProgressPending.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgressPending = false;
		}
		else
		{
			showProgressPending = true;
		}
	}

	//*
	//**	Resets the seek bar and current time
	//**
	static void resetSeekBar(Audio65140 audio)
	{
		// Looked up again if onStop cleared it.
		if (audio.seekBar == null)
		{
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null)
		{
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTimeText("0:00");
	}

	//*
	//**	Removes the refresh progress action view
	//**
	final void hideExpandProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// The parked request is cleared too, so a later menu rebuild does not bring the spinner
		// back.
		showProgressPending = false;
	}
	
	//*
	//**	Updates progress bar to current positions and registers to update when not paused
	//**
	final void updateSeekBar()
	{
		// Looked up on every call, so a seek bar cleared in onStop is found again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Enabled only while the service plays this playlist; otherwise the bar is just
			// disabled and keeps its last values.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					// A position or duration of -1 is shown as "0:00"; for example position -1
					// sets progress 0 and the current time to "0:00".
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null)
					{						
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						String currentTimeText = TimeFormatter.format(currentTime);
						setCurrentTimeText(currentTimeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{						
						String durationText = TimeFormatter.format(duration);
						setTotalTimeText(durationText);
					}
					else
					{						
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Only a playing service schedules the one-second update, so a paused bar
						// stays still.
						seekBar.postDelayed(seekUpdater, 1 * 1000); // Request periodic update
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio65140SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	//*
	//**	Determines whether the audio service is playing this playlist
	//**
	final boolean isPlayingPlaylist()
	{
		// False whenever the service or playlist is missing; broadcasts, buttons and the seek bar
		// use it to decide whether the service's state belongs to this screen.
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	//*
	//**	Saves playlist asynchronously
	//**
	final void savePlaylist()
	{
		Intent saveIntent = new Intent("fast.iraqian.Audio65140.PlaylistManager.action.SAVE", null, this, Audio65140_PlaylistManager.class);
		saveIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio65140_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so it must be
		// set before the service starts.
		Audio65140_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	//*
	//**	Starts the paused-state progress indicator
	//**
	static void startProgressBlink(Audio65140 audio)
	{
		if (audio.progressIndicator != null)
		{
			audio.progressIndicator.start();
		}
	}

	static void updateModeIndicators(Audio65140 audio)
	{
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio65140 audio)
	{
		audio.playTrack(0);
	}

	//--------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	//--------------------------------------------------------------------------------
	
	//
	//** Indicates whether audio service is bound to activity
	//
	boolean serviceBound = false;

	//
	//** Prevents bindService from being called twice
	//
	private boolean bindRequested = false;

	//
	//**	Remembers media center service binder
	//
	AudioService audioService;
	
	//
	//**	If set, starts the first track once the playlist is shown
	//
	boolean pendingAutoPlay; 

	//
	//**	Receives broadcasts from Audio service to notify the activity
	//
	private Audio65140$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 */
	private Audio65140$PlaylistManagerReceiver playlistManagerReceiver;

	//** For setting ringtone
	private Audio65140$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Created once per activity, so unbindService in onStop receives the same connection object
	 * that bindService used.
	 */
	private ServiceConnection audioConnection = new Audio65140AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new Audio65140AudioCacheServiceConnection(this);
	
	//--------------------------------------------------------------------------------
	//	Activity Lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		//** Inflate media controls similar to ListActivity
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a ViewStub; NO_ID keeps the inflated layout's own ids, which the
		// later findViewById calls for the buttons rely on.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view != null)
			{
				//* Track title text color
				TextView trackTitleView = (TextView)view.findViewById(R.id.track_title);
				if (trackTitleView != null)
				{
					// The colour string is fixed; the catch only covers ColorParser rejecting it.
					try
					{
						String textColor = "#bebebe";
						trackTitleView.setTextColor(ColorParser.parseColor(textColor));
					}
					catch (IllegalArgumentException e)
					{
						// Ignore
					}
				}
			}
			else
			{
				stub.setVisibility(View.GONE);
			}
		}

		//** Assign handlers
		if (playButton == null)
		{			
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{			
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null)
		{
			box.setOnClickListener(this);
		}
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null)
		{
			box.setOnClickListener(this);
		}

		if (theme == -1)
		{			
			theme = ThemeUtils.getThemeIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeUtils.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ThemeUtils.applyTheme(this, actionBar, theme);
		}
		
		//** Register context menu for list_item
		ListView listView = getListView();
		this.registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio65140_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// The int is ARGB, so the alpha byte 0x7f lets the background image show through the
			// grey.
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean stopWhenRefreshing = false;
		// A restored track info request or open info dialog sets stopWhenRefreshing, which makes
		// the playlist load below ask for max age 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				stopWhenRefreshing = true;
			}
			else if (showingTrackInfo)
			{
				stopWhenRefreshing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			showProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto-play is reset on every create.
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, no new request is made; its pending
		// result arrives through PlaylistManagerReceiver, and only the expandable flags and
		// spinner are restored here.
		if (!Audio65140_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio65140_track_types, R.array.Audio65140_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = 1000L * 60L * 60L * 24L;
				if (this.showingTrackInfo || stopWhenRefreshing)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A fixed playlist is built at once from the four resource arrays and bound
				// immediately, with no manager round trip.
				playlist = builder.setFolder("Audio65140/playlist_475979_503402_65140").setTracks(this, R.array.Audio65140_track_files, R.array.Audio65140_track_titles, R.array.Audio65140_track_descriptions, R.array.Audio65140_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				refreshTrackList(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Without saved state both flags are recomputed; with it, the values restored
				// above are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio65140_track_types, R.array.Audio65140_track_files);
			}
			if (Audio65140_PlaylistManager.isExpanding(this))
			{
				showExpandProgress();
			}
		}
		
		//** Handle changes to device volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		UiHelper.setup(this);
		Display display = null;
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null)
		{
			display = windowManager.getDefaultDisplay();
		}
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position plus listOffset gives the playlist index, but each menu item stores the
		// raw position as its id; onContextItemSelected adds listOffset again.
		int itemIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{			
			AudioItem audioItem = playlist.getItem(itemIndex);
			String trackTitle;
			if (audioItem != null)
			{
				trackTitle = audioItem.getTitle();
				menu.setHeaderTitle(trackTitle);
				// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
				// share) and the item id carries the row, so one handler serves every row.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{				
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony-capable device, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isGsmPhone())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{				
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{				
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{				
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children; it is inflated again each time the dialog is created.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Audio65140DialogClickListener(this))
						.setOnCancelListener(new Audio65140DialogCancelListener(this))
						.create();
				break;
			case 3:
				// Dialog 3 is an indeterminate wait dialog; cancelling it goes to
				// Audio65140LoadCancelListener.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new Audio65140LoadCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		//** Set share intent
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The share history file name and the share intent are set on ActionBarSherlock's
				// provider. The intent is built once, at menu creation.
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		//** Add common items
		inflater.inflate(R.menu.default_options_menu, menu);

		//** Hide refresh button when list cannot be refreshed
		if (refreshNeeded)
		{
			// refreshMenuItem is kept so showExpandProgress and hideExpandProgress can swap its
			// action view, and a parked spinner request is replayed now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressPending)
			{
				showExpandProgress();
			}
		}
		else
		{
			// A null item makes showExpandProgress park any later request instead of showing it.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		//** Cancel pending tasks belonging to this activity before continuing
		if (infoLoader != null)
		{
			// Cancels any running track info loader with interruption allowed and forgets the item
			// it was loading.
			infoLoader.cancel(true); // Track info dialog
			infoLoader = null;
		}
		gettingTrackInfoItem = null;
		
		//** Release bound objects so they can be garbage collected
		audioService = null;
		
		//** Release background image
		if (backgroundImage != null)
		{
			// Both the image and the background drawable are cleared so the view no longer holds
			// the background bitmap.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// position is a list row; listOffset maps it onto the playlist, and negative results are
		// ignored.
		int index = position + listOffset;
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so the rebuilt list can scroll back to it
				// through refreshTrackList.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle cases leave handled false, so the item is also offered to ThemeUtils
				// and then the superclass.
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are ignored while there is no playlist, and the item then falls
				// through to ThemeUtils and the superclass.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled)
		{			
			handled = ThemeUtils.handleOptionsItem(this, item);
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{		
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saved on every pause so refreshTrackList can restore the scroll position later.
		savePlaybackPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 2, it fills each section from the trackInfo
		// fields and hides the heading, rule and text of any empty section. For dialog 3, it
		// starts the matching loader: stream metadata for live streams, an asset descriptor for
		// bundled files, or a file task otherwise. The listener then reports back through
		// showTrackInfo.
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Example: a stream gives empty artist, album and year, so only the title, stream
			// status and description sections stay visible.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{							
							titleText.setText(trackInfoTitle);
						}
						else
						{							
							// An empty title shows the no-title placeholder instead of hiding the
							// section.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is restored only when a description is
							// shown, since only then is the dialog long enough to scroll.
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Audio65140ScrollToPositionRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// The item chosen in the context menu decides which loader runs; with no item, the
			// error toast is posted instead.
			AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.getContentType().isLiveStream())
				{
					// Skips the network fetch for a URI equal to lastBadStreamUri.
					if (isNewMetadata(item.getUri()))
					{
						// The item stays set until a result or a failure clears it.
						gettingTrackInfoItem = item;
						Audio65140TrackLoadListener listener = new Audio65140TrackLoadListener(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						// infoLoader holds whichever task runs so onDestroy can cancel it.
						infoLoader = metadataTask;
						metadataTask.execute(item.getUri());
					}
					else
					{
						// Same URL failed before; show the item without stream metadata
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					Audio65140TrackInfoCallback listener = new Audio65140TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
						infoLoader = metadataTask;
						try
						{
							String fileName = item.getUri();
							// Assets live under the playlist's folder, or the fixed folder name
							// without a playlist; for example folder "music" and file "one.mp3"
							// open "music/one.mp3".
							String folder = playlist != null ? playlist.getFolder() : "Audio65140/playlist_475979_503402_65140";
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							// openFd throws an IOException for a missing or compressed asset; the
							// catch then posts the title-only dialog instead.
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							metadataTask.execute(fd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoLoader = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio65140TrackInfoUpdater(this, item));
							}
						}
					}
					else
					{
						// Any other non-stream item is read from its URI by a file task.
						FileTrackTask fileTask = new FileTrackTask(listener);
						infoLoader = fileTask;
						String trackUrl = item.getUri();
						fileTask.execute(trackUrl);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio65140TrackInfoErrorNotifier(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem selectedItem = null;
				// The checked entries follow the stored modes each time the menu is prepared.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				{
					selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				MenuItem selectedItem = null;
				RepeatMode currentMode = getRepeatMode();
				int itemId = 0;
				switch (currentMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				selectedItem = repeatMenu.findItem(itemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	protected void onRestart()
	{
		// An expanded playlist is expanded again, and a saved one is
		// reloaded if it is at most a day old. Fixed playlists need neither.
		super.onRestart();	
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			// Any other status, like a playlist that is not expandable, leaves the list as it is.
			PlaylistStatus status = Audio65140_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is applied in onResume, after the adapter has been set, and then cleared.
		listState =  savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Also kept in listState, which onResume applies and clears.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// The pending item is saved only when set; onCreate treats its presence as a reason to
		// reload with max age 0.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live offset is taken only while the dialog shows; otherwise no offset is
				// written and onCreate's default of 0 applies.
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ThemeUtils.updateActionBar(getSupportActionBar(), theme);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start: bindRequested stays set until onStop unbinds, so onStart
		// and playTrack do not bind twice.
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				Intent serviceIntent = new Intent("fast.iraqian.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		//** Register for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter mediaFilter = new IntentFilter("fast.iraqian.broadcast.STATE_CHANGED");
			mediaFilter.addAction("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mediaFilter.addAction("fast.iraqian.broadcast.POSITION_CHANGED");
			mediaFilter.addAction("fast.iraqian.broadcast.TRACK_CHANGED");
			mediaFilter.addAction("fast.iraqian.broadcast.ERROR");
			mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio65140$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, mediaFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("fast.iraqian.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("fast.iraqian.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio65140$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter managerFilter = new IntentFilter("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("fast.iraqian.Audio65140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("fast.iraqian.Audio65140.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Audio65140$PlaylistManagerReceiver(this);
    		if (playlistManagerReceiver != null)
    		{
    			registerReceiver(this.playlistManagerReceiver, managerFilter);
    		}
    	}
    	
		// Refreshes the seek bar for a service that is already bound; without one it only disables
		// the bar.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless a save is already running, then
		// unbinds and unregisters everything that onStart set up. The cached views are dropped, so
		// they are looked up again on the next start.
		super.onStop();
		if (playlistExpandable && !Audio65140_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind still waiting for its connection, so that one is undone too.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideExpandProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		if (v.getId() == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands over this playlist first and starts at its current index, or 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.commitPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("fast.iraqian.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (v.getId() == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (v.getId() == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (v.getId() == R.id.prev)
		{
			// With the service on this playlist, previous and next go to the service; otherwise
			// only the screen playlist's cursor moves and the list redraws, with no playback.
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (isPlayingPlaylist)
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.next)
		{
			boolean isPlayingPlaylist = isPlayingPlaylist();
			if (isPlayingPlaylist)
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.moveToNext(AdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.indicator_shuffle_box)
		{
			// The shuffle box toggles between the two orders and shows a toast naming the new one.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
			{
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (v.getId() == R.id.indicator_repeat_box)
		{
			RepeatMode mode = getRepeatMode();
			// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
			// each step.
			switch (mode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		// The item id is the row position from onCreateContextMenu; listOffset converts it back to
		// a playlist index, and the group id picks the action.
		if (index != -1)
		{
			index += listOffset;
			switch (item.getGroupId())
			{
				case 1: // Ringtone
					if (ringtoneEnabled)
					{						
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // Notification
					if (notificationEnabled)
					{						
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // Alarm
					if (alarmEnabled)
					{						
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // Share
					if (shareEnabled)
					{						
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Shares the text built for the chosen row, not for the track that
								// is playing.
								String listeningTo = buildNowPlayingText(audioItem);
								if (listeningTo.length() == 0)
								{
									String stationLabel = ThemeUtils.getAppTitle(this, theme);
									listeningTo = getString(R.string.listening_to, stationLabel);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6: // Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.getContentType().isLiveStream();
							// Only records the item; onPrepareDialog(3) picks and starts the
							// loader when the dialog opens.
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11: // Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getContentType().isLiveStream())
						{
							// With a bound cache service the download runs directly; otherwise the
							// same request goes to AudioCacheService as a start intent, with
							// AUTOPLAY matching the third download argument.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("fast.iraqian.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getContentType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("fast.iraqian.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14: // Play now
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16: // Pause now
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only on the row currently playing in this playlist;
						// other rows are ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.commitPlaylist();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop now
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.commitPlaylist();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updateListView = false;
						// The playing row is rewound with seekTo(0), and the row's cached progress
						// is zeroed in either case when a cache service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.commitPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							}
							updateListView = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							updateListView = true;
						}
						if (updateListView)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass and return its answer directly.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{			
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
}
