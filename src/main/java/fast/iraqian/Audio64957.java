/*
 * A playlist screen that lists audio tracks and drives a bound AudioService by sending it
 * start-service intents, while three broadcast receivers copy playback and playlist events back
 * onto the controls. onStart binds the service and registers the receivers; onStop saves an
 * expandable playlist, unbinds and unregisters, so the receivers live only between start and stop.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio64957_PlaylistManager, which passes it back through a static current-playlist slot and a
 * broadcast. Shuffle and repeat modes are kept in the "fast.iraqian.AudioActivity" preferences and
 * pushed to both the local playlist and the service's copy. The track-info flow opens progress
 * dialog 3, runs a background task, and then shows dialog 2; its state survives recreation through
 * the saved instance state.
 */
package fast.iraqian;

import android.app.Activity;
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

public class Audio64957 extends SherlockListActivity
		implements View.OnClickListener {
	/**
	 * Passed to AudioService.setAutoResume when the service connection hands over the playlist.
	 */
	static boolean sFirstLaunch = true;
	/**
	 * -1 means no theme has been chosen yet; onCreate resolves it once from ThemeUtils, and the
	 * menu and share code reuse it.
	 */
	int themeStyle = -1;
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	private MenuItem refreshMenuItem;
	/**
	 * Inflated in onCreateDialog(2) and kept so that onPrepareDialog can refill it each time the
	 * dialog is shown, and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's description. It is saved only while the dialog is
	 * showing, restored in onCreate, and applied by the runnable posted in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the fields of dialog 2. applyTrackMetadata fills them,
	 * onPrepareDialog hides each section whose string is null or empty, and all of them are saved
	 * and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * A single toast is reused, so quick mode changes replace its text instead of stacking several
	 * toasts.
	 */
	private Toast statusToast = null;
	/**
	 * onStart binds only when this and bindRequested are both false. onStop unbinds when either is
	 * true and then clears both, which keeps bind and unbind calls paired.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * A URI recorded here makes isNewMetadata false, so the info dialog skips a fresh
	 * metadata fetch for that stream. Volatile because it may be written off the UI thread.
	 */
	volatile String lastBadStreamUri;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog, cleared by postTrackInfo, and saved as a parcelable so a fetch in progress
	 * is redone after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * shows the spinner as soon as the item is found.
	 */
	private boolean progressPending;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item. It is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays describe a playlist that must be expanded through the playlist
	 * manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. While true, the next updateListView may start track 0 and then clears
	 * it.
	 */
	boolean pendingAutoPlay;
	boolean showingTrackInfo;
	private boolean retainingConfig;
	/**
	 * The list scroll state from onRestoreInstanceState. It is held until onResume, applied to the
	 * list view there, and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int playlistOffset;
	/**
	 * A cached lookup of the title view. It is nulled in onStop and playTrack, so the next
	 * refreshPlaybackUi takes the title from the service again.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;
	Playlist playlist;
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	InfoTask infoTask;
	private Audio64957$AudioServiceReceiver audioServiceReceiver;
	private Audio64957$SetRingtoneReceiver setRingtoneReceiver;
	private Audio64957$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio64957CacheSyncTask cacheSyncTask;
	/**
	 * Looked up again on every refreshPlaybackUi and nulled in onStop; the receivers check it for
	 * null before moving it.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle. It is kept even when the view is missing, saved and
	 * restored, and compared with the no-track string by the receivers.
	 */
	String statusText;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Makes the current time blink while playback is paused; startTimeBlinking starts it and
	 * showCurrentTime stops it.
	 */
	ProgressTimer progressTimer;
	/**
	 * Posted to the seek bar one second after refreshPlaybackUi, and only while the service
	 * reports that it is playing.
	 */
	Runnable positionUpdater;
	private int displayRotation = -1;
	/**
	 * These feature flags gate the ringtone, notification, alarm and share entries and the share
	 * action; all of them start as true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkOn = false;

	/**
	 * The connections are built once per instance, so unbindService in onStop receives the same
	 * object that bindService got in onStart or playTrack.
	 */
	public Audio64957() {
		this.audioConnection = new Audio64957AudioServiceConnection(this);
		this.cacheConnection = new Audio64957AudioCacheServiceConnection(this);
		this.progressTimer = new ProgressTimer(new Audio64957VisibilityToggler(this));
		this.positionUpdater = new Audio64957ProgressUpdater(this);
	}

	/**
	 * Builds the "listening to" text as title, then "(artist, album, year)" with the empty parts
	 * dropped, then the URI when the item asks for it to be shown. For example, title "Song",
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". With no title the URI alone is
	 * used, and a null item gives an empty string; in every case the result is wrapped in the
	 * listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			text = audioItem.getTitle();
			if (text != null && text.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist == null || artist.length() <= 0 ? false : true;
				boolean hasAlbum = album == null || album.length() <= 0 ? false : true;
				boolean hasYear = year == null || year.length() <= 0 ? false : true;
				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a title with none of them stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}

					text = text + ")";
				}

				// The URI is added after a space, both with and without the parenthesized details.
				if (audioItem.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + audioItem.getUri();
				}
			} else {
				String uri = audioItem.getUri();
				if (uri == null || uri.length() <= 0) {
					text = "";
				} else {
					text = audioItem.getUri();
				}
			}
		} else {
			text = "";
		}

		return this.getString(R.string.listening_to, new Object[]{text});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super, while the activity has not yet begun finishing.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.play) {
				// The current playlist is handed to the service and committed before the play
				// intent is sent, so the service plays this list from its current index, or from 0
				// when there is no playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.commitPlaylist();
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					playIntent.putExtra("fast.iraqian.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
				}
			} else if (v.getId() == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (v.getId() == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (v.getId() == R.id.prev) {
				// While the service plays this list, the service changes track. Otherwise only the
				// local cursor moves and the list is redrawn to show the new current row.
				if (this.isPlayingPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					BaseAdapter list_adapter = ((BaseAdapter) this.getListAdapter());
					if (list_adapter != null) {
						list_adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (v.getId() == R.id.next) {
				if (this.isPlayingPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter list_adapter = ((BaseAdapter) this.getListAdapter());
					if (list_adapter != null) {
						list_adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (v.getId() == R.id.indicator_shuffle_box) {
				PlayOrder shuffleMode = this.getShuffleMode();
				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					this.setShuffleMode(PlayOrder.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(PlayOrder.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
				// saves the mode and shows a toast.
				switch (this.getRepeatMode()) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
				}
			}
		}
	}

	/**
	 * Item ids are adapter positions, as onCreateContextMenu added them, and group ids choose the
	 * action. An id of -1, or a group not listed here, goes to super. Every recognized group
	 * returns true, even when its checks left nothing done.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int index = itemId + this.playlistOffset;
			switch (item.getGroupId()) {
				case 1: {
					// The flags are checked again here, because the menu was built from them
					// earlier.
					if (this.ringtoneEnabled) {
						this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						this.setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4: {
					if (this.shareEnabled) {
						// Shares the item's listening text as plain text. If that text is empty,
						// the app title is used instead.
						Intent send_intent = null;
						if (this.playlist != null) {
							AudioItem a_item = this.playlist.getItem(index);
							if (a_item != null) {
								String title = this.buildListeningText(a_item);
								if (title.length() == 0) {
									title = this.getString(R.string.listening_to,
											new Object[]{ThemeUtils.getAppTitle(this,
													this.themeStyle)});
								}

								send_intent = new Intent("android.intent.action.SEND");
								send_intent.setType("text/plain");
								send_intent.putExtra("android.intent.extra.TEXT", title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if (send_intent != null) {
							this.startActivity(send_intent);
						}
					}
					break;
				}
				// Stores the item and opens progress dialog 3; onPrepareDialog then starts the
				// fetch that fills dialog 2.
				case 6: {
					if (this.playlist == null) break;
					AudioItem info_item = this.playlist.getItem(index);
					if (info_item == null) break;
					info_item.getContentType().isLiveStream();
					this.pendingItem = info_item;
					this.showDialog(3);
					break;
				}
				// Only cacheable items that are not live streams are downloaded. A bound cache
				// service is called directly, and otherwise a DOWNLOAD intent starts
				// AudioCacheService with autoplay on. The break inside the inner branch leaves the
				// switch without sending the intent.
				case 11: {
					if (this.playlist != null) {
						AudioItem cache_item = this.playlist.getItem(index);
						if (cache_item != null && cache_item.isCacheable()
								&& !cache_item.getContentType().isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(cache_item.getUri(), false, true);
								break;
							}

							Intent cache_intent = new Intent(
									"fast.iraqian.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							cache_intent.putExtra("fast.iraqian.extra.FROM_URI", cache_item.getUri());
							cache_intent.putExtra("fast.iraqian.extra.AUTOPLAY", true);
							this.startService(cache_intent);
						}
					}
					break;
				}

				// The same as group 11, but with autoplay off in both the direct call and the
				// intent.
				case 12: {
					if (this.playlist != null) {
						AudioItem cache_item = this.playlist.getItem(index);
						if (cache_item != null && cache_item.isCacheable()
								&& !cache_item.getContentType().isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(cache_item.getUri(), false, false);
								break;
							}

							Intent cache_intent = new Intent(
									"fast.iraqian.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							cache_intent.putExtra("fast.iraqian.extra.FROM_URI", cache_item.getUri());
							cache_intent.putExtra("fast.iraqian.extra.AUTOPLAY", false);
							this.startService(cache_intent);
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; with no bound service nothing happens.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						AudioItem cache_item = this.playlist.getItem(index);
						if (cache_item != null) {
							this.cacheService.cancelDownload(cache_item.getUri());
						}
					}
					break;
				}
				case 14: {
					this.playTrack(index);
					break;
				}
				case 15: {
					this.playTrack(index);
					break;
				}
				// The track is paused only when it is the service's current track on the same
				// playlist. Auto-resume is turned off first, so the pause holds.
				case 16: {
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.commitPlaylist();
						this.audioService.setAutoResume(false);
						Intent service_intent = new Intent(this.audioService.getPauseAction(), null,
								this, this.audioService.getClass());
						this.startService(service_intent);
					}
					break;
				}
				// The same checks as group 16, but the track is stopped instead of paused.
				case 17: {
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.commitPlaylist();
						this.audioService.setAutoResume(false);
						Intent service_intent = new Intent(
								this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(service_intent);
					}
					break;
				}
				// Rewinds the item to the start. For the service's current track it seeks to 0 and
				// also zeroes the cached progress; for any other item it only zeroes the cached
				// progress, and only when the cache service is bound. The list is redrawn only
				// when something was reset.
				case 18: {
					if (this.audioService == null || this.playlist == null) break;
					boolean reset;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.commitPlaylist();
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
						}
						reset = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getItemUri(index), 0);
						reset = true;
					} else {
						reset = false;
					}

					if (reset) {
						BaseAdapter list_adapter = ((BaseAdapter) this.getListAdapter());
						if (list_adapter != null) {
							list_adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy, either directly through the bound cache service or with
				// a DELETE intent to AudioCacheService.
				case 19: {
					if (this.playlist == null) break;
					AudioItem cache_item = this.playlist.getItem(index);
					if (cache_item == null) break;
					String from_uri = cache_item.getUri();
					if (this.cacheService != null) {
						this.cacheService.deleteItem(from_uri);
					} else {
						Intent cache_intent = new Intent("fast.iraqian.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						cache_intent.putExtra("fast.iraqian.extra.FROM_URI", from_uri);
						this.startService(cache_intent);
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub. Setting the inflated id to NO_ID lets the
		// inflated root keep its own id, so the later findViewById calls can find the controls.
		ViewStub myStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (myStub != null) {
			myStub.setLayoutResource(R.layout.music_controls);
			myStub.setInflatedId(View.NO_ID);
			View controlsView = myStub.inflate();
			if (controlsView == null) {
				myStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// If the colour string fails to parse, the title keeps its default colour.
					try {
						trackTitle.setTextColor(
								ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = this.findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// The theme is resolved only once for each instance.
		if (this.themeStyle == -1) {
			this.themeStyle = ThemeUtils.getThemeIndex(this);
		}

		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ThemeUtils.setupActionBar(ab,
					false, homeUpHelper.shouldUseHomeAsUp(this, "classic"));
			ThemeUtils.applyTheme(this, ab, this.themeStyle);
		}

		ListView list_view = this.getListView();
		this.registerForContextMenu(list_view);
		this.backgroundImage = (ImageView) this
				.findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage,
					this.getResources(), R.drawable.audio64957_background_image);
		}

		View frosting = this.findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		// True when the saved state shows that the info dialog was up or a fetch was pending. In
		// that case loadPlaylist is called with a max age of 0 instead of one day.
		boolean mResuming = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mResuming = this.showingTrackInfo;
			this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				mResuming = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		this.pendingAutoPlay = false;
		// When the manager is idle, an expandable list is loaded from its saved file and arrives
		// later by broadcast, while a plain list is built from the arrays at once. When a load or
		// expansion is already running, no new one starts. Expandability is then recomputed only
		// on a fresh start, and the spinner is shown while expanding.
		if (!Audio64957_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio64957_track_types, R.array.Audio64957_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(mResuming || this.showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				PlaylistBuilder pb = (new PlaylistBuilder(this))
						.setFolder("Audio64957/playlist_475979_503402_64957");
				this.playlist = pb.setTracks(this, R.array.Audio64957_track_files,
						R.array.Audio64957_track_titles,
						R.array.Audio64957_track_descriptions,
						R.array.Audio64957_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getShuffleMode())
						.setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName())
						.build();
				this.updateListView(list_view);
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio64957_track_types, R.array.Audio64957_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio64957_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);
		UiHelper.setup(this);
		WindowManager window_manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = window_manager.getDefaultDisplay();
		// The display rotation is recorded once, at creation.
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Only the info, ringtone, notification, alarm and share groups are added here. Each item id
	 * is the adapter position, and onContextItemSelected adds the offset back to it. The ringtone
	 * entry appears only on devices with a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + this.playlistOffset;
		if (this.playlist != null &&
				this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.isPhoneDevice()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Dialog ids: 0 is about, 2 is the track-info result and 3 is the fetch progress.
	 * onPrepareDialog fills 2 and starts the work for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0: {
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new Audio64957DialogClickListener(this))
						.setOnCancelListener(new Audio64957DialogCancelListener(this)).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio64957LoadCancelListener(this));
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * The share provider receives a fresh share intent each time the menu is created. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner that was asked for before the
	 * item existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Cast to ActionBarSherlock's ShareActionProvider, so the menu XML must declare that
				// provider class.
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(this.createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// The info task is cancelled with interruption, so a late result finds no pending item.
		// The service reference and the background drawables are also dropped.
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
	protected void onListItemClick(ListView lv, View view, int
			position, long id) {
		// Adapter position plus offset gives the playlist index; a negative index is ignored.
		int index = position + this.playlistOffset;
		if (index >= 0) {
			this.playTrack(index);
		}

		super.onListItemClick(lv, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
			}
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				Intent share_intent = this.createShareIntent();
				this.startActivity(share_intent);
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so ThemeUtils and super still see them. The
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			}
			default: {
				break;
			}
		}

		return handled || ThemeUtils.handleOptionsItem(this, item) ||
				super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list scroll and current track are saved to the activity's preferences on every
		// pause; updateListView reads them back.
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional section (artist, album, year, shoutcast, description) shows its
			// heading, divider and text only when its string is non-empty, and otherwise hides all
			// three. A missing title falls back to track_has_no_title.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView title_text = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (title_text != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title_text.setText(this.trackInfoTitle);
					} else {
						title_text.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null &&
						this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null &&
						this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null &&
						this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null &&
						this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				TextView description_text =
						(TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null &&
						this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (description_text != null) {
						description_text.setText(this.trackInfoDescription);
						description_text.setVisibility(View.VISIBLE);
						ScrollView summary = (ScrollView) this
								.trackInfoView.findViewById(R.id.scrollview);
						if (summary != null) {
							// The saved scroll is applied by a runnable posted to the scroll view,
							// so it runs after this method returns rather than before the new text
							// is laid out.
							summary.post(new Audio64957ScrollToPositionRunnable(this, summary));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (description_text != null) {
						description_text.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			// The fetch is chosen by item kind: live streams use MetadataFetchTask, assets read a
			// file descriptor, and other items use FileTrackTask with the URI. Each task is stored
			// in infoTask so onDestroy can cancel it.
			AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				if (pendingItem.getContentType().isLiveStream()) {
					String uri = pendingItem.getUri();
					// A stream already recorded in lastBadStreamUri is not fetched again; empty
					// metadata is shown instead.
					if (this.isNewMetadata(uri)) {
						this.pendingItem = pendingItem;
						Audio64957TrackLoadListener callback = new Audio64957TrackLoadListener(this, pendingItem);
						MetadataFetchTask md_task = new MetadataFetchTask(callback);
						this.infoTask = md_task;
						md_task.execute(new String[]{uri});
					} else {
						this.postTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = pendingItem;
					Audio64957TrackInfoCallback result_listener =
							new Audio64957TrackInfoCallback(this, pendingItem);
					if (pendingItem.isAsset()) {
						AudioMetadataTask a_task = new AudioMetadataTask(result_listener);
						this.infoTask = a_task;
						try {
							// An asset path is the folder plus "/" plus the URI. For example,
							// folder "Audio64957/playlist_475979_503402_64957" and URI "a.mp3"
							// give "Audio64957/playlist_475979_503402_64957/a.mp3". A null or
							// empty folder leaves the URI as it is.
							String path = pendingItem.getUri();
							String playlist_folder = this.playlist != null ? this
									.playlist.getFolder() : "Audio64957/playlist_475979_503402_64957";
							if (playlist_folder != null && !"".equals(playlist_folder)) {
								path = playlist_folder + "/" + path;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(path);
							a_task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// If opening the asset fails, the fetch state is cleared and the
							// updater is posted with the local copy of the item, because the field
							// has just been set to null.
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio64957TrackInfoUpdater(this, pendingItem));
							}

						}

					} else {
						FileTrackTask f_task = new FileTrackTask(result_listener);
						this.infoTask = f_task;
						f_task.execute(new String[]{pendingItem.getUri()});
					}
				}
			} else {
				// With no pending item, the error notifier is posted instead of a fetch.
				if (this.handler != null) {
					this.handler.post(new Audio64957TrackInfoErrorNotifier(this));
				}

			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio entry that matches the stored mode is checked; any other repeat mode checks
		// "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub_menu = item.getSubMenu();
			if (sub_menu != null) {
				MenuItem sub_item = sub_menu.findItem(
						this.getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (sub_item != null) {
					sub_item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub_menu = repeatItem.getSubMenu();
			if (sub_menu != null) {
				int repeat_item_id;
				switch (this.getRepeatMode()) {
					case OFF: {
						repeat_item_id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeat_item_id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeat_item_id = R.id.repeat_mode_all;
						break;
					}
					default: {
						repeat_item_id = R.id.repeat_mode_off;
					}
				}

				MenuItem sub_item = sub_menu.findItem(repeat_item_id);
				if (sub_item != null) {
					sub_item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion and a SAVED status triggers a load with a one-day max age. Any other status
		// does nothing.
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio64957_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// This flag is set here and cleared in onPause.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the reads in onCreate and onRestoreInstanceState. The dialog
		// scroll is taken from the live view only while the dialog is showing; otherwise the value
		// last stored is kept.
		super.onSaveInstanceState(outState);
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scroll_view = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll_view != null) {
				this.trackInfoScrollY = scroll_view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ThemeUtils.updateActionBar(this.getSupportActionBar(), this.themeStyle);
		// The player type is read from preferences again on every start.
		this.playbackType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent that carries player type 0. The flags stop a second bind while
		// the first is still pending.
		if (!this.serviceConnected && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("fast.iraqian.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, which keeps registrations paired.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fast.iraqian.broadcast.STATE_CHANGED");
			filter.addAction(
					"fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fast.iraqian.broadcast.POSITION_CHANGED");
			filter.addAction("fast.iraqian.broadcast.TRACK_CHANGED");
			filter.addAction("fast.iraqian.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio64957$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fast.iraqian.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fast.iraqian.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Audio64957$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fast.iraqian.Audio64957.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio64957$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Syncs the seek bar, times and buttons with the service as far as it is bound at this
		// point.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding, so two
		// writes never overlap.
		if (this.playlistExpandable && !Audio64957_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// The flags guard the unbind, because unbindService throws IllegalArgumentException for a
		// connection that is not bound.
		if (this.serviceConnected || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// These views are nulled so the next refresh looks them up and the receivers skip them
		// while the activity is stopped.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Clears the fetch state first, then posts the display work to the handler, so the dialog
	 * changes run on the UI thread.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata metadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Audio64957StreamInfoShower(this, item, metadata));
		}
	}

	/**
	 * The total-time view is looked up lazily and cached; a layout without it makes this call do
	 * nothing.
	 */
	private void setTimeTotal(String info) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(info);
		}
	}

	/**
	 * The current-time view is looked up lazily and cached; a layout without it makes this call do
	 * nothing.
	 */
	final void setTimeCurrent(String info) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(info);
		}
	}

	/**
	 * Creates the adapter the first time it is called, and after that only swaps in the current
	 * playlist. It then restores the saved row and pixel offset, both 0 if never saved. A null
	 * list view skips everything, including the auto-play check.
	 */
	void updateListView(ListView lv) {
		if (lv != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, this.playlist,
						R.layout.audio_list_row_audio64957));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences list_prefs = this.getPreferences(Activity.MODE_PRIVATE);
			if (list_prefs != null) {
				int selection = list_prefs.getInt("listIndex", 0);
				int top = list_prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(selection, top);
			}

			// Auto-play starts track 0 only if the service is idle, or paused on a different
			// playlist. The flag is cleared either way.
			if (this.pendingAutoPlay && this.playlist != null &&
					this.audioService != null) {
				Playlist service_playlist = this.audioService.getPlaylist();
				boolean isSamePlaylist =
						this.playlist.isSamePlaylist(service_playlist);
				if (this.audioService.isIdle() ||
						this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(0);
				}

				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Sets the order on the local list and shuffles it for SHUFFLE. The service's copy gets the
	 * same mode, but is reshuffled only when its order differs from the local one, or when there
	 * is no local list. The mode is then saved, and a toast appears only for non-empty info; the
	 * menu passes null so it stays silent.
	 */
	private void setShuffleMode(PlayOrder mode, String info) {
		if (this.playlist != null) {
			this.playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist service_playlist = null;
		if (this.audioService != null) {
			service_playlist = this.audioService.getPlaylist();
		}

		if (service_playlist != null) {
			service_playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				if (this.playlist != null) {
					if (!service_playlist.hasSameOrder(this.playlist)) {
						service_playlist.shuffle();
					}
				} else {
					service_playlist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences settings = this.getSharedPreferences(
				"fast.iraqian.AudioActivity", Activity.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (info != null && info.length() > 0) {
			this.showToast(info);
		}

	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffle_image =
				(ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffle_image != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffle_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					return;
				}
				case SHUFFLE: {
					shuffle_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					return;
				}
				default: {
					shuffle_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, then to the local list, updates the icon and saves the mode
	 * under REPEAT_MODE. A toast appears only for non-empty info.
	 */
	private void setRepeatMode(RepeatMode mode, String info) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences settings = this.getSharedPreferences(
				"fast.iraqian.AudioActivity", Activity.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (info != null && info.length() > 0) {
			this.showToast(info);
		}

	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeat_image =
				(ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeat_image != null) {
			switch (mode) {
				case OFF: {
					repeat_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK: {
					repeat_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS: {
					repeat_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
				}
				default: {
					repeat_image.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
				}
			}
		}
	}

	/**
	 * Both conditions must hold to show pause: the caller says it is playing, and the service is
	 * on this playlist. Otherwise play is shown, so exactly one of the two found buttons is
	 * visible.
	 */
	final void updatePlayPauseButtons(boolean playing) {
		boolean show_stop = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (show_stop) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (show_stop) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast's text is replaced and the
	 * toast shown again.
	 */
	private void showToast(String info) {
		if (info != null && info.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.statusToast != null) {
				this.statusToast.setText(info);
				this.statusToast.show();
			}
		}
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it can still be saved and
	 * restored.
	 */
	final void setTrackTitle(String info) {
		this.statusText = info;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(info);
		}

	}

	/**
	 * Null is never new. Any other URL is new unless it equals lastBadStreamUri; for example, with
	 * "u1" recorded, "u1" gives false and "u2" gives true.
	 */
	boolean isNewMetadata(String url) {
		return url != null && !url.equals(this.lastBadStreamUri);
	}

	/**
	 * The local index is set first, and then the item is read from the adapter at the same
	 * position, so an adapter must already be set. With a bound service, the playlist is handed
	 * over and the play intent sent. If the connection has not reported in, the same intent is
	 * also used to bind.
	 */
	void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.commitPlaylist();
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("fast.iraqian.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Nulling the cached title view makes refreshPlaybackUi take the title from the
			// service for the new track.
			this.trackTitleView = null;
			if (!this.serviceConnected) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection,
						BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}

		}
	}

	/**
	 * The stored preference comes first, with OFF as the default, and valueOf throws on an unknown
	 * stored name. The playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat_mode = null;
		SharedPreferences settings = this.getSharedPreferences(
				"fast.iraqian.AudioActivity", Activity.MODE_PRIVATE);
		if (settings != null) {
			repeat_mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (repeat_mode == null) {
			if (this.playlist != null) {
				repeat_mode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				repeat_mode = this.audioService.getRepeatMode();
			} else {
				repeat_mode = RepeatMode.OFF;
			}
		}

		return repeat_mode;
	}

	/**
	 * Works like getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffle_mode = null;
		SharedPreferences settings = this.getSharedPreferences(
				"fast.iraqian.AudioActivity", Activity.MODE_PRIVATE);
		if (settings != null) {
			shuffle_mode = PlayOrder.valueOf(settings.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (shuffle_mode == null) {
			if (this.playlist != null) {
				shuffle_mode = this.playlist.getPlayOrder();
			} else if (this.audioService != null) {
				shuffle_mode = this.audioService.getPlayOrder();
			} else {
				shuffle_mode = PlayOrder.SEQUENTIAL;
			}
		}

		return shuffle_mode;
	}

	/**
	 * Saves the first visible row and its pixel offset from the top, plus the player state and
	 * current index when a playlist exists; updateListView restores the row and offset.
	 */
	private void saveListPosition() {
		int top = 0;
		int index = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		if (v != null) {
			top = v.getTop();
		}

		SharedPreferences list_prefs = this.getPreferences(Activity.MODE_PRIVATE);
		if (list_prefs != null) {
			SharedPreferences.Editor ed = list_prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				if (this.playlist != null) {
					ed.putString("playerState",
							this.playlist.getPlayerState().name());
					ed.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				ed.commit();
			}
		}

	}

	/**
	 * True only when both the service and the local list exist and the list reports the service's
	 * playlist as the same one.
	 */
	final boolean isPlayingPlaylist() {
		boolean isSame = false;
		if (this.audioService != null && this.playlist != null) {
			isSame =
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		}

		return isSame;
	}

	/**
	 * Checks run in order: external storage must be mounted, the index must give an item, live
	 * streams are refused, and a ringtone is refused on devices without a phone radio. Only then
	 * is SetRingtoneService started with the item, folder and type; its result comes back to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		String media_state = Environment.getExternalStorageState();
		if ("mounted".equals(media_state)) {
			AudioItem a_item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(index)) {
					a_item = this.playlist.getItem(index);
				}

				if (a_item != null) {
					if (a_item.getContentType().isLiveStream()) {
						Toast.makeText(this, this.getString(
								R.string.unable_to_set_live_stream, this.getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent service_intent =
								new Intent(this, SetRingtoneService.class);
						service_intent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM", a_item);
						service_intent.putExtra(
								"fast.iraqian.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
						service_intent.putExtra(
								"fast.iraqian.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(service_intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, this.getString(
					R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names, and any other value throws; both callers
	 * pass only those three types.
	 */
	private String getSoundTypeName(int type) {
		String type_name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				type_name = this.getString(R.string.ringtone);
				return type_name;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				type_name = this.getString(R.string.notification_sound);
				return type_name;
			}
			case RingtoneManager.TYPE_ALARM: {
				type_name = this.getString(R.string.alarm_sound);
				return type_name;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

	}

	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise a device counts as a phone
	 * unless its phone type is NONE.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telephony_manager =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony_manager != null) {
			isPhone = telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isPhone;
	}

	/**
	 * The service's now-playing text is used first, skipped when it is the no-track string, and
	 * followed by the URI when the item shows it. Without a current service track, the local
	 * current item is used. If both give nothing, the text names the app title.
	 */
	private Intent createShareIntent() {
		String status = "";
		if (this.audioService != null && this.audioService.hasCurrentTrack()) {
			String track_title = this.audioService.getNowPlayingText();
			if (track_title != null && track_title.length() > 0 &&
					!track_title.equals(this.getString(R.string.no_track))) {
				status = this.getString(R.string.listening_to,
						new Object[]{track_title});
			}

			AudioItem item = this.audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (status.length() > 0) {
					status = status + " ";
				}

				status = status + item.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			status = this.buildListeningText(this.playlist.getCurrentItem());
		}

		if (status.length() == 0) {
			status = this.getString(R.string.listening_to, new Object[]{ThemeUtils
					.getAppTitle(this, this.themeStyle)});
		}

		Intent send_intent = new Intent("android.intent.action.SEND");
		send_intent.setType("text/plain");
		send_intent.putExtra("android.intent.extra.TEXT", status);
		return send_intent;
	}

	/**
	 * Without the refresh item, the request is remembered in progressPending, and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}

	}

	/**
	 * Always clears the pending flag, so a request remembered earlier is dropped even when no item
	 * exists.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}

		this.progressPending = false;
	}

	/**
	 * The playlist travels through the manager's static slot, not through the intent, which
	 * carries only the file name. The slot must therefore be set before the service starts.
	 */
	final void savePlaylist() {
		Intent save_intent = new Intent(
				"fast.iraqian.Audio64957.PlaylistManager.action.SAVE", null, this,
				Audio64957_PlaylistManager.class);
		save_intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME",
				"Audio64957_playlist.json");
		Audio64957_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(save_intent);
	}

	/**
	 * The seek bar is enabled only when the service plays this list. Its max comes from the
	 * duration, and a position or duration of -1 is shown as "0:00". The position updater is
	 * posted only while playing, and a new listener is attached on each call.
	 */
	final void refreshPlaybackUi() {
		int pos;
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					pos = this.audioService.getCurrentPosition();
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						this.setTimeCurrent(TimeFormatter.format(pos));
					} else {
						this.seekBar.setProgress(0);
						this.setTimeCurrent("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTimeTotal(TimeFormatter.format(duration));
					} else {
						this.setTimeTotal("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.positionUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar
						.setOnSeekBarChangeListener(new Audio64957SeekBarListener(this));
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * The load result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * Audio64957$PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long max_age) {
		Intent load_intent = new Intent(
				"fast.iraqian.Audio64957.PlaylistManager.action.LOAD", null, this,
				Audio64957_PlaylistManager.class);
		load_intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME",
				"Audio64957_playlist.json");
		load_intent.putExtra(
				"fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		this.startService(load_intent);
	}

	/**
	 * Builds a playlist with no tracks, only the folder and the current modes, and places it in
	 * the manager's static slot. The intent carries the resource ids of the track arrays and asks
	 * for a save after expanding, and the result comes back as PLAYLIST_EXPANDED. If the builder
	 * returns null, the existing list is redisplayed.
	 */
	final void expandPlaylist() {
		RepeatMode repeat_mode;
		PlayOrder shuffle_mode;
		Intent expand_intent = new Intent(
				"fast.iraqian.Audio64957.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio64957_PlaylistManager.class);
		repeat_mode = this.getRepeatMode();
		shuffle_mode = this.getShuffleMode();
		PlaylistBuilder pb = new PlaylistBuilder(this);
		Playlist expanding_playlist =
				pb.setFolder("Audio64957/playlist_475979_503402_64957")
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(shuffle_mode)
						.setRepeatMode(repeat_mode).setOwnerClass(this.getClass().getName()).build();
		if (expanding_playlist != null) {
			Audio64957_PlaylistManager.setCurrentPlaylist(
					expanding_playlist);
			expand_intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio64957_track_files);
			expand_intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio64957_track_titles);
			expand_intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio64957_track_descriptions);
			expand_intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio64957_track_types);
			expand_intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.FILENAME",
					"Audio64957_playlist.json");
			expand_intent.putExtra(
					"fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(expand_intent);
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			this.updateListView(this.getListView());
		}
	}

	void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		// The empty metadata object is checked by identity, so only the shared instance from
		// TrackMetadata.empty() counts as empty here.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// The stream's song title is placed under the item title, separated by a blank
				// line.
				this.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.getTitle();
			}

			// The shoutcast section is five lines: online or offline (any non-zero status counts
			// as online), current and unique listeners, peak, maximum and bitrate.
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline)).append(newline)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			this.trackInfoTitle = item.getTitle();
			this.trackInfoShoutcast = "";
		}

		// Artist, album and year are always blanked, so dialog 2 hides those sections; the
		// description always comes from the item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.getDescription();
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for that URI.
	 */
	boolean isCached(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0
				&& new File(this.cacheService.getPath(uri)).exists();
	}

	// Hands a new playlist to the service, carrying over the service's current track when the lists match.
	void applyPlaylist(Playlist newPlaylist) {
		// Playlist.beginCompare is called before the comparisons below. If the service already
		// holds the activity's own list object, the index is left alone. If it holds a different
		// object that does not match the new list, the method returns without handing anything
		// over. Otherwise the service's current track is found in the new list, first by item and
		// then by URI, and set as its current index when valid.
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.beginCompare();
				if (!current.isSameInstance(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(current.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's player state whenever the service had a
				// playlist, including when it is the same object.
				newPlaylist.setPlayerState(this.audioService.getState());
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.commitPlaylist();
		}
	}

	/**
	 * Stops the blinking and makes the time visible again, because the timer may have left it
	 * hidden.
	 */
	final void showCurrentTime() {
		if (this.progressTimer != null && this.currentTimeView != null) {
			this.progressTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if it is not cached, then puts both the bar and the time back at zero.
	 */
	final void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setTimeCurrent("0:00");
	}

	final void startTimeBlinking() {
		if (this.progressTimer != null) {
			this.progressTimer.start();
		}
	}

	/**
	 * Both icons are drawn from the stored preferences, not from the playlist's own modes.
	 */
	final void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}
}
