/*
 * Activity that shows one audio playlist as a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService through intents and direct calls. onCreate
 * either builds the playlist at once from resource arrays or, for expandable tracks, asks
 * Audio64956_PlaylistManager to load or expand it, and PlaylistManagerReceiver later installs the
 * list that service hands back. onStart binds the player service and registers three broadcast
 * receivers, and onStop unbinds and unregisters them. Shuffle and repeat choices persist in the
 * fast.iraqian.AudioActivity preferences and are mirrored into both the activity's list and the
 * service's. Track info dialogs start background metadata tasks whose results come back through
 * postTrackInfo.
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
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import android.widget.ListAdapter;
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
 * Implements View.OnClickListener itself, so the play, pause, previous, next, shuffle and repeat
 * views wired in onCreate all share the one onClick handler.
 */
public class Audio64956 extends SherlockListActivity implements View.OnClickListener {
	static boolean initialized = true;
	/**
	 * Shared by every instance; onCreate asks it whether the action bar should show home as up for
	 * the classic theme.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	/**
	 * Track info dialog state. setStreamTrackInfo fills the text fields, onPrepareDialog reads
	 * them, and onSaveInstanceState and onCreate carry all of them across recreation;
	 * trackInfoScrollY is the dialog's scroll offset taken when state is saved.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before showing
	 * DIALOG_GETTING_TRACK_INFO, onPrepareDialog starts the fetch for it, postTrackInfo and
	 * onDestroy clear it, and it is saved under GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch currently running, if any; onDestroy cancels it and postTrackInfo drops it.
	 */
	InfoTask metadataTask;
	/**
	 * Uri of a stream to skip: isNewMetadata reports false for it, so onPrepareDialog shows empty
	 * metadata instead of fetching. Volatile, so a write from another thread is seen by the UI
	 * thread; it is kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track arrays need expanding by the playlist manager; then onRestart reloads or
	 * re-expands, onStop saves the list, and the value is saved as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	boolean pendingAutoPlay;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private View trackInfoView;
	private boolean configChanging;
	/**
	 * ListView scroll state taken in onSaveInstanceState, applied once in onResume and then
	 * dropped.
	 */
	private Parcelable listState;
	/**
	 * Refresh menu item; non-null only after onCreateOptionsMenu has run with needRefreshAction
	 * set, and showRefreshProgress needs it to swap in the spinner.
	 */
	private MenuItem refreshItem;
	private AudioServiceReceiver audioStateReceiver;
	private Audio64956CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Records a spinner request made before the refresh item existed; onCreateOptionsMenu replays
	 * it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean progressRequested;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Saved as ShowingTrackInfo; onPrepareDialog fills DIALOG_TRACK_INFO only while it is true,
	 * and it forces a zero max age when onCreate loads the playlist.
	 */
	boolean showingTrackInfo;
	Playlist playlist;
	AudioService audioService;
	/**
	 * Added to list positions to turn them into playlist indices in onListItemClick and both
	 * context menu methods.
	 */
	private int listOffset;
	SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; saved as StatusText and compared with the no_track string
	 * by AudioServiceReceiver.
	 */
	String statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton pauseButton;
	boolean cacheServiceBound;
	/**
	 * Bound cache service, or null; when null, the cache and delete context actions start
	 * AudioCacheService with intents instead of calling it.
	 */
	AudioCacheService cacheService;
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeUtils.getThemeIndex.
	 */
	int themeId = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so repeated mode prompts update a single toast rather than
	 * creating a new one each time.
	 */
	private Toast toast = null;
	
	/**
	 * Builds the "listening to" share text for one item. When the title is non-empty, the non-empty
	 * album, artist and year follow it in parentheses, comma-separated in that order. With
	 * title "T", album "", artist "B" and year "C", the label is "T (B, C)". When showsUri() is true,
	 * the uri is appended after a space. With an empty title the uri alone is used, or "" if empty. A
	 * null item still yields the listening_to string with an empty argument.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		
		if (item != null) {
			label = item.getTitle();
			
			if ((label != null) && (label.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Each later part gets a ", " prefix only when an earlier part was written, so the
				// parentheses never start with a comma.
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					
					if (hasAlbum) {
						label += album;
						
						if (hasArtist) {
							label += ", " + artist;
						}
						
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasArtist) {
						label += artist;
						
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					
					label += ")";
				}
				
				// showsUri() is checked only in the titled branch; the untitled branch already
				// falls back to the uri.
				if (item.showsUri()) {
					if (label.length() > 0)
						label += " ";
					
					label += item.getUri();
				}
			} else {
				label = item.getUri();
				
				if ((label != null) && (label.length() > 0)) {
					label = item.getUri();
				} else
					label = "";
			}
		}
		
		return getString(R.string.listening_to, label);
	}

	/**
	 * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound.
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, and for a ringtone the device has telephony; the first failing check shows a
	 * toast and nothing is started. type must be one of the three RingtoneManager types, since the
	 * failure toasts call getRingtoneTypeName, which throws on any other value.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					// Live streams cannot become sounds; the toast names the requested sound type.
					if (item.getContentType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the sound type travel as extras on the
						// start intent.
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						
						setIntent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setIntent.putExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; onCreate passes 0 while track info is showing or loading and 86,400,000
	 * otherwise, and onRestart passes 86,400,000. PlaylistManagerReceiver handles the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("fast.iraqian.Audio64956.PlaylistManager.action.LOAD", null, this, Audio64956_PlaylistManager.class);
		
		intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio64956_playlist.json");
		intent.putExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	/**
	 * Creates the PlaylistAdapter on first use and otherwise only swaps its playlist, then
	 * restores the scroll position saved by saveListPosition. A null list skips everything,
	 * including the auto-play check below.
	 */
	private void updateListAdapter(ListView list) {
		if (list != null) {
			ListAdapter adapter = getListAdapter();
			
			if (adapter == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio64956));
			} else {
				PlaylistAdapter playAdapter = (PlaylistAdapter)adapter;
				
				if (playAdapter != null)
					playAdapter.setPlaylist(playlist);
			}
			
			// The position comes from the activity's private preferences, defaulting to row 0 at
			// offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(index, top);
			}
			
			// pendingAutoPlay is a one-shot request. It is cleared here whether or not a track is
			// started.
			if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
				
				// Playback restarts from track 0 when the service reports isIdle(), or when it reports
				// isPaused() and is playing a different list.
				if (audioService.isIdle() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
				}
				
				pendingAutoPlay = false;
			}
		}
	}

	// Fills the track info fields for a stream, using the stream's metadata when available
	void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The sentinel from TrackMetadata.empty() is handled like null: only the title and description
		// are filled and the station block is blanked.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				// With a non-empty song title, the title is followed by a blank line and then the song, e.g.
				// "Station" + "\n\n" + "Song".
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			
			// The status line reads online for any non-zero stream status; the five lines are
			// joined with the platform line separator.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// Streams carry no artist, album or year, so these are blanked and onPrepareDialog hides
		// those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Drops the finished task and the pending item, so a later onSaveInstanceState no longer saves
	 * a fetch in progress, then posts Audio64956StreamInfoShower to uiHandler so it runs on the
	 * thread that created the handler.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Audio64956StreamInfoShower(this, item, metadata));
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon; a layout without the indicator view makes
	 * this a no-op.
	 */
	void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (indicator != null) {
			Drawable shuffleIndicator;
			
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
					break;
				case SEQUENTIAL:
					shuffleIndicator = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
					break;
				default:
					shuffleIndicator = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
					break;
			}
			
			indicator.setImageDrawable(shuffleIndicator);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, updates the icon,
	 * persists PLAYLIST_MODE, and shows the prompt only when it is non-empty. Menu callers pass
	 * null, so their change shows no toast.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String toastPrompt) {
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			
			// Only SHUFFLE calls shuffle(); SEQUENTIAL just sets the order.
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(shuffleMode);
			
			if (shuffleMode == PlayOrder.SHUFFLE) {
				// The service list is reshuffled only when the activity list is null or hasSameOrder()
				// reports false against it, so the same list is not shuffled twice.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// The same preferences file and keys are read back by getShuffleMode and getRepeatMode.
		SharedPreferences settings = getSharedPreferences("fast.iraqian.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((toastPrompt != null) && (toastPrompt.length() > 0))
			showToast(toastPrompt);
	}

	/**
	 * Any mode outside the three known ones shows the off icon; a missing indicator view is
	 * ignored.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			Drawable repeatIndicator;
			
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
					break;
				case ONE_TRACK:
					repeatIndicator = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
					break;
				case OFF:
					repeatIndicator = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
					break;
				default:
					repeatIndicator = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
					break;
			}
			
			indicator.setImageDrawable(repeatIndicator);
		}
	}

	/**
	 * Unlike setShuffleMode, the service receives the mode through its own setRepeatMode rather
	 * than through its playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastPrompt) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("fast.iraqian.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastPrompt != null) && (toastPrompt.length() > 0))
			showToast(toastPrompt);
	}
	
	/**
	 * With both buttons present exactly one is visible: pause only when the service is playing and
	 * holds this activity's list, play otherwise. The buttons are looked up on first use and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	boolean isCachedFile(String url) {
		// True only when the cache service is bound, the url is non-empty and the cache file path
		// returned by getPath() exists on disk.
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}
	
	private boolean isNewMetadata(String url) {
		// A null url never counts as new. Any non-null value differing from lastBadStreamUri does,
		// including when lastBadStreamUri is null.
		return (url != null) && !url.equals(lastBadStreamUri);
	}
	
	/**
	 * Selects position in the activity's list, pushes that list to the service and starts the
	 * service with its play action and TRACK_INDEX, after turning auto-resume off. The item is
	 * read through the list adapter. With no service only the list selection changes.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem selected = (AudioItem)getListAdapter().getItem(position);
		
		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.commitPlaylist();
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				intent.putExtra("fast.iraqian.extra.TRACK_INDEX", position);
				
				startService(intent);
				// Dropping the cached title view makes refreshControls fetch the now-playing text
				// again.
				trackTitleView = null;
				
				// If no bind exists yet, the same intent binds the service and serviceBinding
				// stops onStart from binding again; otherwise the controls refresh now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.beginCompare();
				
				// When the service already holds this activity's list instance, the index copying
				// is skipped; when it holds a different list that is not the same playlist as
				// newList, the method returns and the service keeps its list.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newList)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					
					// An index of -1, or one whose item does not match getCurrentItem(), is recomputed by
					// looking up that item in newList, first as an item and then by its uri. A
					// null item leaves -1.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						
						if (current != null) {
							index = newList.indexOfItem(current);
							
							if (index == -1) {
								index = newList.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// isValidIndex() guards setCurrentIndex(), so an index of -1 or one outside newList leaves newList's
					// selection unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				
				newList.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newList);
			audioService.commitPlaylist();
		}
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager sound
	 * types.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	/**
	 * serviceBound marks a finished bind and serviceBinding a requested one; together they keep
	 * onStart and playTrack from calling bindService twice and tell onStop whether to unbind.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new Audio64956AudioServiceConnection(this);
	
	/**
	 * Looks the view up once and caches it; a layout without time_total leaves the call a no-op.
	 */
	private void setTimeTotal(String totalTime) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		
		if (timeTotalView != null)
			timeTotalView.setText(totalTime);
	}
	
	final void setTimeCurrent(String currentTime) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		
		if (timeCurrentView != null)
			timeCurrentView.setText(currentTime);
	}
	
	/**
	 * Builds a list carrying only the playlist folder, load mode and saved shuffle and repeat
	 * modes, installs it as the manager's current playlist, and asks the manager service to expand
	 * it from the four track resource arrays and save the result to the JSON file. The refresh
	 * spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING. If
	 * the builder returns null, a toast is shown and the adapter is refreshed with the existing
	 * list.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("fast.iraqian.Audio64956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio64956_PlaylistManager.class);
		
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist pl = builder.setFolder("Audio64956/playlist_475979_503402_64956").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
		
		if (pl != null) {
			Audio64956_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID", R.array.Audio64956_track_files);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio64956_track_titles);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio64956_track_descriptions);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio64956_track_types);
			intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio64956_playlist.json");
			intent.putExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF's name when the key is absent; RepeatMode.valueOf
	 * throws IllegalArgumentException for a stored name that is no constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("fast.iraqian.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null)
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL's name when the key is absent;
	 * PlayOrder.valueOf throws IllegalArgumentException for a stored name that is no constant.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("fast.iraqian.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null)
			shuffleMode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.getPlayOrder();
			else if (audioService != null)
				shuffleMode = audioService.getPlayOrder();
			else
				shuffleMode = PlayOrder.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first visible row and its top pixel offset, so row 5 scrolled 12 px up is saved
	 * as listIndex 5 and listTop -12, which updateListAdapter passes back to setSelectionFromTop.
	 * With a playlist, the player state name and current index are stored as well.
	 */
	private void saveListPosition() {
		ListView list = getListView();
		int listIndex = list.getFirstVisiblePosition();
		View listItem = list.getChildAt(0);
		int listTop = (listItem == null) ? 0 : listItem.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					PlayerState state = playlist.getPlayerState();
					
					editor.putString("playerState", state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when both sides exist and isSamePlaylist matches; onClick and the receiver use it
	 * to choose between sending commands to the service and acting on the local list.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
	 * none, which hides the ringtone context entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}
		
		return result;
	}
	
	private Intent buildShareIntent() {
		String trackLabel = "";
		
		// When the service reports hasCurrentTrack(), its title and item are used. Otherwise the playlist's
		// selected item is used, if there is one. If both give "", the theme name set by
		// ThemeUtils is used instead, so the share text is never empty.
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			
			// A now-playing text equal to the no_track string is treated as no title.
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				trackLabel = getString(R.string.listening_to, title);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if ((item != null) && item.showsUri()) {
				if (trackLabel.length() > 0)
					trackLabel += " ";
				
				trackLabel += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			trackLabel = buildTrackLabel(playlist.getCurrentItem());
		}
		
		if (trackLabel.length() == 0) {
			trackLabel = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
		
		return shareIntent;
	}
	
	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	/**
	 * Also drops any pending request, so a later menu build does not show the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		progressRequested = false;
	}

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu;
	 * each starts true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread; postTrackInfo and onPrepareDialog post result
	 * runnables to it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Re-reads the seek bar and, when the service holds this playlist, enables it and fills its
	 * max, progress and both time labels from the service, showing 0:00 where the service reports
	 * -1. While playing, progressUpdater is posted after 1000 ms to keep the bar moving. When the
	 * service is absent or on another list, the bar is only disabled.
	 */
	final void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasCurrentTrack()) {
					int max = audioService.getDuration();
					
					seekBar.setMax(max);
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int progress = audioService.getCurrentPosition();
					
					if (progress != -1) {
						seekBar.setProgress(progress);
						
						String currentTime = TimeFormatter.format(progress);
						
						setTimeCurrent(currentTime);
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1) {
						String totalTime = TimeFormatter.format(duration);
						
						setTimeTotal(totalTime);
					} else {
						setTimeTotal("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new Audio64956SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Timer driving Audio64956VisibilityToggler; AudioServiceReceiver starts it on Paused and
	 * stops it on other states, making timeCurrentView visible again.
	 */
	ProgressTimer progressHelper = new ProgressTimer(new Audio64956VisibilityToggler(this));
	Runnable progressUpdater = new Audio64956ProgressUpdater(this);
	
	private ServiceConnection cacheConnection = new Audio64956AudioCacheServiceConnection(this);
	/**
	 * The list travels through the static setCurrentPlaylist rather than as an extra; only the
	 * file name goes on the intent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("fast.iraqian.Audio64956.PlaylistManager.action.SAVE", null, this, Audio64956_PlaylistManager.class);
		
		intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", "Audio64956_playlist.json");
		Audio64956_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play pushes this list to the service and plays the list's current index; pause and stop go
	 * to the service whatever list it holds; previous and next go to the service only when it
	 * plays this list, and otherwise move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.commitPlaylist();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to track 0 when there is no playlist. getCurrentIndex() may return -1 when the
					// playlist has no selection.
					int index = 0;
					
					if (playlist != null)
						index = playlist.getCurrentIndex();
					
					intent.putExtra("fast.iraqian.extra.TRACK_INDEX", index);
					// PLAYER_TYPE 0 is the same value onStart binds with.
					intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles based on the stored mode from preferences, not on the playlist's own
				// order.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}
	
	/**
	 * The item id carries the list position set by onCreateContextMenu and the group id the
	 * action; adding listOffset gives the playlist index. Every known group returns true even when
	 * its checks fail and nothing happens; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		
		if (id != -1) {
			int index = id + listOffset;
			int group = item.getGroupId();
			
			switch (group) {
				// Each sound action is also gated by its enabled flag, the same flag that decides
				// whether onCreateContextMenu offers it.
				case SET_AS_RINGTONE:
					if (ringtoneEnabled)
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AS_NOTIFICATION:
					if (notificationEnabled)
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AS_ALARM:
					if (alarmEnabled)
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				case SHARE_CONTEXT_MENU_GROUP:
					if (shareEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null) {
								String trackLabel = buildTrackLabel(audioItem);
								
								if (trackLabel.length() == 0) {
									trackLabel = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch for pendingItem.
				case AUDIO_ITEM_INFO_CONTEXT_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
							audioItem.getContentType().isLiveStream();
							
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}
				case CONTEXT_CACHE_STREAM_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						// Caching requires a cacheable item that is not a live stream. With no bound
						// cache service the request is sent as an intent instead. The boolean
						// extras here mirror the last argument passed to cacheService.download.
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getContentType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("fast.iraqian.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					
					break;
				}
				// Same as CONTEXT_CACHE_STREAM_GROUP but without autoplay, both in the direct call
				// and in the intent extra.
				case CACHE_STREAM_GROUP_ID: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getContentType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("fast.iraqian.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					
					break;
				}
				// Cancels the item's download, and only through a bound cache service; with none
				// bound it does nothing.
				case PIN_STREAM_GROUP_ID: {
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					
					break;
				}
				// Deletes the cached copy directly, or with a DELETE intent when the cache service
				// is not bound.
				case DELETE_STREAM_GROUP_ID: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.getUri());
							} else {
								Intent intent = new Intent("fast.iraqian.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("fast.iraqian.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					
					break;
				}
				// Both play groups behave the same, as a tap on the row does.
				case PLAY_CONTEXT_MENU_GROUP:
					playTrack(index);
					break;
				case PLAY_STREAM_GROUP:
					playTrack(index);
					break;
				case PAUSE_CONTEXT_MENU_GROUP: {
					if ((audioService != null) && (playlist != null)) {
						Playlist servicePlayList = audioService.getPlaylist();
						boolean isCurrentList = playlist.isSamePlaylist(servicePlayList);
						// Pause, stop and reset act on the service only when the service's list is
						// this playlist and isCurrentIndex(index) holds for the chosen row.
						boolean isSelected = isCurrentList && playlist.isCurrentIndex(index);
						
						if (isSelected) {
							audioService.commitPlaylist();
							audioService.setAutoResume(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
				}
				case STOP_CONTEXT_MENU_GROUP: {
					if ((audioService != null) && (playlist != null)) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
						boolean isSelected = isCurrentList && playlist.isCurrentIndex(index);
						
						if (isSelected) {
							audioService.commitPlaylist();
							audioService.setAutoResume(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					break;
				}
				// Reset seeks the service to 0 only for the selected row of the service's list;
				// for any row, a bound cache service also has the stored progress for that uri set
				// to 0. The rows are redrawn only when one of these happened.
				case RESET_CONTEXT_MENU_GROUP: {
					if (audioService != null) {
						boolean updated = false;
						
						if (playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
							boolean isSelected = isCurrentList && playlist.isCurrentIndex(index);
							
							if (isSelected) {
								audioService.commitPlaylist();
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								
								if (cacheService != null) {
									// getItemUri(index) gives the url key under which the cache
									// service keeps progress.
									String url = playlist.getItemUri(index);
									
									cacheService.setProgress(url, 0);
								}
								
								updated = true;
							} else {
								if (cacheService != null) {
									String url = playlist.getItemUri(index);
									
									cacheService.setProgress(url, 0);
									updated = true;
								}
							}
						}
						
						if (updated) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					
					break;
				}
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
	 * Inflates the controls, wires click listeners, themes the action bar and background, restores
	 * saved dialog and menu state, then gets the playlist. If the manager is idle it loads the
	 * saved expandable list or builds a fixed one from resources; if the manager is busy, only the
	 * refresh flags and spinner are set and the list arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			
			// A stub that yields no view is hidden.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				
				if (trackTitle != null) {
					// An unparsable colour leaves the title's default text colour.
					try {
						int textColor = ColorParser.parseColor("#bebebe");
						
						trackTitle.setTextColor(textColor);
					} catch (IllegalArgumentException ex) {}
				}
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);

		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton)findViewById(R.id.next);

		if (next != null)
			next.setOnClickListener(this);

		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		View repeatIndicator = findViewById(R.id.indicator_repeat_box);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			final String theme = "classic";
			
			ThemeUtils.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, theme));
			ThemeUtils.applyTheme(this, actionBar, themeId);
		}
		
		ListView list = getListView();
		
		registerForContextMenu(list);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			Resources resources = getResources();
			ImageLoader.loadImage(backgroundImage, resources, R.drawable.audio64956_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		
		// True when a track info fetch was pending at save time; it forces the playlist load below
		// to use a max age of 0.
		boolean isLoading = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			
			Parcelable parcel = savedInstanceState.getParcelable("GettingTrackInfo");
			AudioItem item = null;
			
			if (parcel != null) {
				item = (AudioItem)parcel;
			}
			
			if (item != null) {
				pendingItem = item;
				isLoading = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared before the playlist is built, so updateListAdapter below does not start a track.
		pendingAutoPlay = false;
		
		if (!Audio64956_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this, R.array.Audio64956_track_types, R.array.Audio64956_track_files);
			long maxAge = 0;
			
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; while track info is showing or
			// loading, 0 is passed instead.
			if (!showingTrackInfo && !isLoading)
				maxAge = 24 * 60 * 60 * 1000;
			
			playlistExpandable = expandable;
			
			// An expandable list comes from the manager later and adds the refresh action;
			// otherwise the list is built now from the four resource arrays and shown at once.
			if (expandable) {
				needRefreshAction = true;
				loadPlaylistFile(maxAge);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setFolder("Audio64956/playlist_475979_503402_64956").setTracks(this, R.array.Audio64956_track_files, R.array.Audio64956_track_titles, R.array.Audio64956_track_descriptions, R.array.Audio64956_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				
				updateListAdapter(list);
			}
		} else {
			// With saved state, the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio64956_track_types, R.array.Audio64956_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			boolean isPlaylistExpanding = Audio64956_PlaylistManager.isExpanding(this);
			
			if (isPlaylistExpanding)
				showRefreshProgress();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		UiHelper.setup(this);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Offers entries only for a valid playlist index; each entry's item id is the raw list
	 * position, which onContextItemSelected turns back into an index by adding listOffset. The
	 * info entry needs a non-null item and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = mi.position + listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(AUDIO_ITEM_INFO_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony())
				menu.add(SET_AS_RINGTONE, mi.position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(SET_AS_NOTIFICATION, mi.position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmEnabled)
				menu.add(SET_AS_ALARM, mi.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(SHARE_CONTEXT_MENU_GROUP, mi.position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Managed dialogs are created once per id and then reused; onPrepareDialog fills them each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_ABOUT_THIS_APP:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog is routed to Audio64956LoadCancelListener, so the
				// background fetch can be stopped with it.
				progress.setOnCancelListener(new Audio64956LoadCancelListener(this));
				break;
			}
			case DIALOG_TRACK_INFO: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater li = LayoutInflater.from(this);
				
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new Audio64956DialogClickListener(this)).setOnCancelListener(new Audio64956DialogCancelListener(this)).create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * The share provider's intent is built here from the track known at the time the menu is
	 * created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareProviderEnabled) {
			int shareItemId = R.id.share;
			MenuItem menuItem = menu.findItem(shareItemId);
			
			if (menuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)menuItem.getActionProvider();
				
				if (actionProvider != null) {
					final String SHARE_HISTORY_FILE = "share_history.xml";
					
					actionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			int shareItemId = R.id.share;
			
			menu.removeItem(shareItemId);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// is applied now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressRequested) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running metadata fetch and releases the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Negative indices are ignored; the superclass is called either way.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index = position + listOffset;
		
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * Refresh saves the scroll position before expanding so the rebuilt list reopens at the same
	 * row. The shuffle items leave handled false, so after changing the mode they still pass to
	 * ThemeUtils and then the superclass. Repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		
		switch (id) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(intent);
				}
				
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			}
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		
		if (!handled) {
			handled = ThemeUtils.handleOptionsItem(this, item);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private int lastRotation = -1;
	
	/**
	 * The scroll position is saved on every pause so updateListAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		
		saveListPosition();
		configChanging = false;
	}
	
	/**
	 * For DIALOG_TRACK_INFO, each of the artist, album, year, stream status and description
	 * sections shows with its heading and divider only when its text is non-empty; an empty title
	 * becomes track_has_no_title. For DIALOG_GETTING_TRACK_INFO it starts the fetch that fits
	 * pendingItem: stream metadata, an asset file descriptor or a file path. With no pending item
	 * it posts an error notifier instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (text != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							
							ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scroll != null) {
								// The scroll view work is posted to its queue, so it runs after
								// the pending layout pass.
								scroll.post(new Audio64956ScrollToPositionRunnable(this, scroll));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = pendingItem;
			
			if (item != null) {
				if (item.getContentType().isLiveStream()) {
					// Streams are fetched only when the uri differs from lastBadStreamUri. Otherwise the
					// empty-metadata sentinel is shown at once without a network fetch.
					if (isNewMetadata(item.getUri())) {
						pendingItem = item;
						
						Audio64956TrackLoadListener loadListener = new Audio64956TrackLoadListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
						
						metadataTask = fetchTask;
						fetchTask.execute(item.getUri());
					} else {
						TrackMetadata metadata = TrackMetadata.empty();
						
						postTrackInfo(item, metadata);
					}
				} else {
					pendingItem = item;
					
					Audio64956TrackInfoCallback infoCallback = new Audio64956TrackInfoCallback(this, item);
					
					// Assets are opened under the playlist folder, or the built-in folder when
					// there is no playlist, so folder F and uri a.mp3 give F/a.mp3; an empty
					// folder leaves the uri as is.
					if (item.isAsset()) {
						AudioMetadataTask fetchTask = new AudioMetadataTask(infoCallback);
						
						metadataTask = fetchTask;
						
						try {
							String url = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : "Audio64956/playlist_475979_503402_64956";
							
							if ((folder != null) && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							
							// openFd throws an IOException when the asset cannot be opened as a
							// descriptor, which the catch below handles.
							AssetFileDescriptor afd = getAssets().openFd(url);
							
							fetchTask.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Audio64956TrackInfoUpdater(this, item));
							}
						}
					} else {
						FileTrackTask fetchTask = new FileTrackTask(infoCallback);
						
						metadataTask = fetchTask;
						fetchTask.execute(item.getUri());
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Audio64956TrackInfoErrorNotifier(this));
				}
			}
		}
	}
	
	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id = R.id.shuffle_mode;
		MenuItem subMenuItem = menu.findItem(id);
		
		if (subMenuItem != null) {
			SubMenu shuffleMenu = subMenuItem.getSubMenu();
			
			if (shuffleMenu != null) {
				PlayOrder shuffleMode = getShuffleMode();
				
				id = shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem shuffleItem = shuffleMenu.findItem(id);
				
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		id = R.id.repeat_mode;
		subMenuItem = menu.findItem(id);
		
		if (subMenuItem != null) {
			SubMenu repeatMenu = subMenuItem.getSubMenu();
			
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem repeatItem = repeatMenu.findItem(id);
				
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only for expandable lists: an EXPANDED status re-runs expansion and a SAVED status reloads
	 * the file with a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			
			PlaylistStatus status = Audio64956_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
				loadPlaylistFile(maxAge);
			}
		}
	}
	
	/**
	 * The ListView state is held until onResume, which runs after this callback and applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Dialog ids and context menu group ids. Group ids must stay distinct because Java rejects
	 * duplicate case labels in onContextItemSelected's switch; dialog ids are matched in separate
	 * switches.
	 */
	private static final int DIALOG_ABOUT_THIS_APP = 0;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int CONTEXT_CACHE_STREAM_GROUP = 11;
	private static final int PIN_STREAM_GROUP_ID = 13;
	private static final int DELETE_STREAM_GROUP_ID = 19;
	private static final int PLAY_STREAM_GROUP = 14;
	private static final int PLAY_CONTEXT_MENU_GROUP = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	private static final int STOP_CONTEXT_MENU_GROUP = 17;
	private static final int RESET_CONTEXT_MENU_GROUP = 18;
	private static final int SHARE_CONTEXT_MENU_GROUP = 4;
	private static final int SET_AS_ALARM = 3;
	private static final int SET_AS_NOTIFICATION = 2;
	private static final int SET_AS_RINGTONE = 1;
	private static final int AUDIO_ITEM_INFO_CONTEXT_MENU_GROUP = 6;
	private static final int CACHE_STREAM_GROUP_ID = 12;
	
	// Save UI state changes to the savedInstanceState.
	// This bundle will be passed to onCreate if the process is
	// killed and restarted.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player service unless a bind exists or is pending, registers the three receivers,
	 * then refreshes the controls; onStop reverses the binding and registrations.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		
		ThemeUtils.updateActionBar(actionBar, themeId);
		streamMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("fast.iraqian.audio.action.START", null, this, AudioService.class);
			
			intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, so a second onStart
		// without onStop does not register it twice.
		if (audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter("fast.iraqian.broadcast.STATE_CHANGED");
			
			filter.addAction("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fast.iraqian.broadcast.POSITION_CHANGED");
			filter.addAction("fast.iraqian.broadcast.TRACK_CHANGED");
			filter.addAction("fast.iraqian.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver(this);
			
			if (audioStateReceiver != null)
				registerReceiver(audioStateReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fast.iraqian.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("fast.iraqian.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fast.iraqian.Audio64956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		refreshControls();
	}
	
	/**
	 * An expandable list is saved unless the manager is already saving or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio64956_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A completed or a pending bind is undone. Both flags are reset, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioStateReceiver != null) {
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next refreshControls looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio64956 audio;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Turns player broadcasts into UI updates, but only while the service holds this activity's
	 * list; every broadcast is ignored otherwise. Each state change also redraws the rows so the
	 * current track's row can update.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio64956 audio;
		
		public AudioServiceReceiver(Audio64956 audio) {
			this.audio = audio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (audio.isPlayingThisPlaylist()) {
				if ("fast.iraqian.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("fast.iraqian.extra.STATE");
					int playerType = intent.getIntExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
					PlayerState state = PlayerState.valueOf(stateStr);
					
					switch (state) {
						// Preparing shows the pause button and resets the bar and clock to zero
						// before audio starts.
						case Preparing: {
							if (audio.audioService != null) {
								audio.setTrackTitle(audio.audioService.getNowPlayingText());
							}
							
							audio.updatePlayPauseButtons(true);
							
							if ((audio.progressHelper != null) && (audio.timeCurrentView != null)) {
								audio.progressHelper.stop();
								audio.timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							if (audio.seekBar != null)
								audio.seekBar.setProgress(0);
							
							audio.setTimeCurrent("0:00");
							break;
						}
						case Stopped: {
							if (audio.seekBar == null)
								audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
							
							if (audio.seekBar != null)
								audio.seekBar.setProgress(0);
							
							audio.setTimeCurrent("0:00");
							audio.updatePlayPauseButtons(false);
							
							if ((audio.progressHelper != null) && (audio.timeCurrentView != null)) {
								audio.progressHelper.stop();
								audio.timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							// On stop, the title is cleared unless statusText is null or already
							// the no_track string.
							if ((audio.statusText == null) || audio.statusText.equals(audio.getString(R.string.no_track))) {
							} else {
								audio.setTrackTitle("");	// clear "Now Playing" text view display 
							}
							
							break;
						}
						case Playing: {
							audio.refreshControls();
							audio.updatePlayPauseButtons(true);
							
							if ((audio.progressHelper != null) && (audio.timeCurrentView != null)) {
								audio.progressHelper.stop();
								audio.timeCurrentView.setVisibility(View.VISIBLE);
							}
							
							break;
						}
						// Paused starts progressHelper, which drives the visibility toggler; the
						// other handled states stop it and force the clock visible.
						case Paused:
							audio.updatePlayPauseButtons(false);
							
							if (audio.progressHelper != null) {
								audio.progressHelper.start();
							}
							
							break;
						default:
							break;
					}
					
					BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("fast.iraqian.broadcast.POSITION_CHANGED".equals(action)) {
					if (audio.seekBar != null) {
						int seekPos = intent.getIntExtra("fast.iraqian.extra.SEEK_POSITION", 0);
						audio.seekBar.setProgress(seekPos);
						
						String formattedTime = TimeFormatter.format(seekPos);
						
						audio.setTimeCurrent(formattedTime);
					}
				} else if ("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track; while the service is stopped, a real text is
					// blanked unless the title is currently null or no_track.
					String nowPlaying = "";
					
					nowPlaying = intent.getStringExtra("fast.iraqian.extra.NOW_PLAYING_TEXT");
					
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = audio.getString(R.string.no_track);
					} else if ((audio.audioService != null) && (audio.audioService.getState() == PlayerState.Stopped)) {
						if ((audio.statusText == null) || audio.statusText.equals(audio.getString(R.string.no_track))) {
						} else {
							nowPlaying = "";
						}
					}
					
					audio.setTrackTitle(nowPlaying);
				} else if ("fast.iraqian.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("fast.iraqian.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
					
					if (error != null) {
						audio.setTrackTitle(error);
					}
				}
			}
		}
	}
	
	/**
	 * Installs lists produced by the manager service: LOADED and EXPANDED take the manager's
	 * current list, apply the stored modes and sync it to the service and the adapter; NOT_LOADED
	 * falls back to expanding; ERROR_EXPANDING hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio64956 audio;
		
		public PlaylistManagerReceiver(Audio64956 audio) {
			this.audio = audio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist servicePlaylist;
				boolean playing = false;
				
				// playing is true when the service exists and either has no list or isSamePlaylist() matches it
				// against the activity's list. In that case the new list is pushed to the service
				// below.
				if ((audio.audioService != null) && ((servicePlaylist = audio.audioService.getPlaylist()) == null || servicePlaylist.isSamePlaylist(audio.playlist))) {
					playing = true;
				} else {
					playing = false;
				}
				
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder shuffleMode = audio.getShuffleMode();
				Playlist newList = Audio64956_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null) {
					audio.playlist = newList;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(shuffleMode);
					
					audio.updateServicePlaylist(audio.playlist);
					audio.updateListAdapter(audio.getListView());
					audio.updateShuffleIndicator(audio.getShuffleMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					audio.savePlaylist();
					
					// playing was computed before audio.playlist was replaced, so it compared the
					// service's list with the old one.
					if (playing) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.commitPlaylist();
					}
					
					audio.refreshControls();
					
					// The progress helper is restarted here only when the service holds this list
					// and is paused.
					boolean paused = false;
					PlayerState state = null;
					
					if ((audio.audioService != null) && audio.isPlayingThisPlaylist()) {
						state = audio.audioService.getState();
						
						// A paused service restarts the progress helper through start().
						if (state == PlayerState.Paused) {
							paused = true;
						}
					}
					
					if (audio.progressHelper != null) {
						if (paused) {
							audio.progressHelper.start();
						}
					}
				}
			} else if ("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				audio.expandPlaylist();
			} else if ("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED except that it neither saves nor refreshes the controls, and it
				// hides the spinner even when no list is available.
				Playlist servicePlaylist;
				boolean playing = false;
				
				if ((audio.audioService != null)	// if service is running AND
						&& (
								(servicePlaylist = audio.audioService.getPlaylist()) == null	// service is not playing OR
								|| servicePlaylist.isSamePlaylist(audio.playlist)				// service is playing the same list
						)
				) {
					playing = true;
				} else {
					playing = false;
				}
				
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder shuffleMode = audio.getShuffleMode();
				Playlist newList = Audio64956_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null) {
					audio.playlist = newList;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(shuffleMode);
					
					audio.updateServicePlaylist(audio.playlist);
					audio.updateListAdapter(audio.getListView());
					audio.updateShuffleIndicator(audio.getShuffleMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					
					if (playing) {	// Copy the expanded playlist to the service
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.commitPlaylist();
					}
				}
				
				audio.hideRefreshProgress();
			} else if ("fast.iraqian.Audio64956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("fast.iraqian.Audio64956.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.STATUS");
				
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					
					// Only ERROR_EXPANDING is acted on; other statuses are ignored.
					switch (status) {
						case ERROR_EXPANDING:
							audio.hideRefreshProgress();
							break;
					}
				}
			}
		}
	}
	
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio64956 audio;
		
		public SetRingtoneReceiver(Audio64956 audio) {
			this.audio = audio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("fast.iraqian.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fast.iraqian.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
