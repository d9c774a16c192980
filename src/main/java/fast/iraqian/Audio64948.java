/*
 * Shows a fixed set of tracks in a list with playback controls. It drives a player service, both
 * through a bound connection and through start intents, and a playlist manager service that loads,
 * expands and saves the playlist as Audio64948_playlist.json. onStart binds the player and
 * registers three receivers, and the player-state and playlist receivers call back into this
 * activity's package-private fields and methods; onStop saves the playlist, unbinds and
 * unregisters them again. Shuffle and repeat modes live in the fast.iraqian.AudioActivity
 * preferences and are read back from there on each use. Context menu entries and dialogs 2 and 3
 * show track info, set ringtones, share and manage the cache; the info lookups run as background
 * tasks whose results are posted back through uiHandler, and their state survives recreation
 * through onSaveInstanceState and onCreate.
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
import android.content.SharedPreferences.Editor;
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

public class Audio64948 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means not looked up yet; onCreate fills it from ThemeUtils only in that case. It picks
     * the action bar theme and the app title used in share text.
     */
    int themeIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards, so successive mode messages replace
     * each other's text instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Cleared in onStop. playTrack binds again while it is false, and together with bindRequested
     * it keeps onStart from binding twice.
     */
    boolean serviceBound = false;

    /**
     * Set whenever bindService is called and cleared in onStop, so onStop unbinds even if the
     * connection has not been reported yet.
     */
    private boolean bindRequested = false;

    /**
     * Whether the context menu offers setting a track as the ringtone.
     */
    private boolean ringtoneEnabled = true;

    /**
     * These three flags, like ringtoneEnabled, decide both which context menu entries are added
     * and whether a chosen entry is carried out.
     */
    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of setting up its
     * ShareActionProvider.
     */
    private boolean shareProviderEnabled = true;

    boolean blinkOn = false;

    /**
     * The playlist shown in the list.
     */
    Playlist playlist;

    /**
     * The cache service, once bound.
     */
    AudioCacheService cacheService;

    /**
     * The player service, once bound.
     */
    AudioService audioService;

    /**
     * True if we're connected to the cache service, false if not.
     */
    boolean cacheBound;

    /**
     * A receiver for messages from the Audio64948_PlaylistManager service.
     */
    private Audio64948$PlaylistManagerReceiver playlistReceiver;

    /**
     * A receiver for messages from the audio service.
     */
    private Audio64948$AudioServiceReceiver serviceReceiver;

    /**
     * A receiver for the result of setting a ringtone.
     */
    private Audio64948$SetRingtoneReceiver ringtoneReceiver;

    /**
     * A Handler, used to post code back to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display's current rotation.
     */
    private int rotation = -1;

    /**
     * Decides whether the action bar shows the home button as "up".
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * TextView displaying the current track time.
     */
    TextView timeCurrent;

    /**
     * TextView displaying total track time.
     */
    private TextView timeTotal;

    /**
     * TextView displaying the current track title.
     */
    private TextView trackTitleView;

    /**
     * The text shown in the track title view.
     */
    String statusText;

    /**
     * The control used to show how far into the current track we are.
     */
    SeekBar seekBar;

    /**
     * A background task, cancelled when the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The "Refresh" action; it shows a progress indicator while the playlist
     * is being expanded.
     */
    private MenuItem refreshItem;

    /**
     * If this flag is true, a progress indicator should be shown in place of
     * the refresh action once it becomes available.
     */
    private boolean refreshSpinnerPending;

    /**
     * True while the activity is being recreated for a configuration change.
     */
    private boolean retainingConfig;

    /**
     * Indicator on the time display, started while playback is paused and
     * stopped otherwise.
     */
    ProgressTimer progressTimer = new ProgressTimer(new VisibilityToggler(this));

    /**
     * A Runnable used to update the seek bar once a second.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * The content view of the track info dialog.
     */
    private View trackInfoView;

    /**
     * The last URI whose metadata lookup failed; it is not looked up again.
     */
    volatile String lastBadStreamUri;

    /**
     * The position of the list at the time it was last saved.
     */
    private Parcelable listState;

    /**
     * Offset added to list positions to get playlist indices.
     */
    private int listOffset;

    static boolean sFirstLaunch = true;

    /**
     * True if we're showing the track info dialog, false otherwise.
     */
    boolean showingTrackInfo;

    /**
     * If we're displaying a progress dialog while we look up track info, the
     * track info item is saved in this variable.
     */
    AudioItem pendingItem;

    /**
     * The AsyncTask that loads the current track info.
     */
    InfoTask pendingTask;

    /**
     * Saves the scroll position of the track info dialog's scroll view.
     */
    int trackInfoScrollY;

    /**
     * If the track info dialog is showing, these variables contain the
     * information that is being displayed.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * All six are written to the saved state and restored in onCreate. setTrackInfo fills them,
     * and onPrepareDialog hides each dialog section whose text is null or empty.
     */
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * True if the playlist can be expanded with the "Refresh" action.
     */
    private boolean playlistExpandable;

    /**
     * If true, playback starts at the first track once the list is bound to
     * the playlist.
     */
    boolean pendingAutoPlay;
    
    /**
     * If true, the "Refresh" action will be needed.
     */
    private boolean needRefreshAction;

    /**
     * Looked up lazily in onCreate and in updatePlayPauseButtons; updatePlayPauseButtons keeps
     * exactly one of the two buttons visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * onDestroy clears both of its drawables and drops the reference.
     */
    private ImageView backgroundImage;

    /**
     * Held in a field because unbindService must receive the same connection object that
     * bindService was given.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Responds to tapping of the playback buttons and the shuffle and repeat
     * indicators. Without a loaded playlist "Next" and "Previous" show an
     * error message.
     */
    @Override
    public void onClick(View view) {
        // A null view, or an id not listed here, does nothing.
        if (view != null) {
            switch (view.getId()) {
                // Hands our playlist to the service and starts it at the playlist's current index,
                // or at 0 without a playlist. Nothing happens until the service is bound.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.commitPlaylist();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("fast.iraqian.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                // Pause and Stop send the service its own action intents; they do not check which
                // playlist it is playing.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service plays our playlist, the service itself skips back. Otherwise
                // only our playlist's current index moves and the list is redrawn to show it,
                // without starting playback.
                case R.id.prev: {
                    if (isPlayingOurPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            playlist.moveToPrevious();
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case R.id.next: {
                    // Same as Previous, except that the local move is tagged AdvanceReason.MANUAL.
                    if (isPlayingOurPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            playlist.moveToNext(AdvanceReason.MANUAL);
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle_box: {
                    // Any order other than SEQUENTIAL counts as on, so the tap turns shuffle off;
                    // either way a toast names the new state.
                    PlayOrder shuffleMode = getShuffleMode();
                    if (shuffleMode == PlayOrder.SEQUENTIAL) {
                        setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat_box: {
                    RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts the service that sets the track at the given playlist position
     * as a ringtone, notification sound or alarm sound.
     */
    private void setRingtone(int pos, int ringtoneType) {
        // Checks run in this order: mounted external storage, a playlist, a valid item, not a live
        // stream, then telephony for the ringtone type only. For example, TYPE_ALARM on a device
        // whose phone type is NONE still starts the service, while TYPE_RINGTONE there shows the
        // Wi-Fi message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                // An out-of-range position yields null here, which leads to the could-not-get-item
                // toast instead of a getItem call.
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.getContentType().isLiveStream()) {
                        // ringtoneTypeName accepts only the three RingtoneManager types that
                        // onContextItemSelected passes in.
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, its playlist folder and the type go to SetRingtoneService;
                        // that service's RINGTONE_SET and ERROR actions are what ringtoneReceiver
                        // is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Stays true for every group handled below; an unknown group returns the superclass's
        // answer directly.
        boolean retval = true;
        int id = item.getItemId();
        /*
         * Item ids are list positions; adding the offset gives the playlist
         * index.
         */
        if (id != -1) {
            int groupId = item.getGroupId();
            // For example, with listOffset 0 the third row (item id 2) selects playlist index 2.
            id = listOffset + id;
            switch (groupId) {
                // Each action re-checks the flag that decided whether its entry was offered.
                case 1: {
                    if (ringtoneEnabled) {
                        setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        setRingtone(id, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // shareIntent stays null on any failure, so startActivity runs only for a
                        // found item. An empty description falls back to the listening-to text
                        // with the app title.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(id);
                            if (selected != null) {
                                String toShare = describeTrack(selected);
                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to,
                                            ThemeUtils.getAppTitle(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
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
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            // The item is parked in pendingItem and dialog 3, the progress dialog,
                            // is shown; onPrepareDialog then starts the lookup for it.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads the track into the cache. A bound cache service is called directly;
                // otherwise an intent starts the service with the same URI. This case passes true
                // both as the third download argument and as the AUTOPLAY extra, and case 12
                // passes false in both places.
                case 11: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (!selected.isCacheable() || selected.getContentType().isLiveStream()) {
                                // This break leaves the whole switch, so items that aren't
                                // cacheable and live streams are skipped and true is returned.
                                break;
                            }
                            if (cacheService != null) {
                                String uri = selected.getUri();
                                cacheService.download(uri, false, true);
                            } else {
                                String uri = selected.getUri();
                                Intent intent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fast.iraqian.extra.FROM_URI", uri);
                                intent.putExtra("fast.iraqian.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (!selected.isCacheable() || selected.getContentType().isLiveStream()) {
                                break;
                            }
                            if (cacheService != null) {
                                String uri = selected.getUri();
                                cacheService.download(uri, false, false);
                            } else {
                                String uri = selected.getUri();
                                Intent intent = new Intent("fast.iraqian.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fast.iraqian.extra.FROM_URI", uri);
                                intent.putExtra("fast.iraqian.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; unlike download and delete, it has
                    // no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                }
                // Cases 14 and 15 both play the chosen track through playTrack.
                case 14: {
                    this.playTrack(id);
                    break;
                }
                case 15: {
                    playTrack(id);
                    break;
                }
                case 16: {
                    // Pause acts only when the service holds this playlist and the chosen index is
                    // its current track; auto-resume is switched off before the intent goes out.
                    if (audioService != null && playlist != null) {
                        boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isOurTrack) {
                            audioService.commitPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop follows the same rule as Pause above.
                    if (audioService != null && playlist != null) {
                        boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isOurTrack) {
                            audioService.commitPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewinds a track to its start. For our current track the player also seeks to
                    // 0; for any other track only the cached progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        boolean changed = false;
                        if (isOurTrack) {
                            audioService.commitPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getItemUri(id);
                                cacheService.setProgress(uri, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getItemUri(id);
                            cacheService.setProgress(uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached copy, either directly through a bound cache service or
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.getUri());
                            } else {
                                String uri = selected.getUri();
                                Intent intent = new Intent("fast.iraqian.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fast.iraqian.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            // An item id of -1 means the item was not created with a list position, so the
            // superclass handles it.
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.audio_list);
        // The controls live in a ViewStub; NO_ID makes the inflated view keep its layout's own
        // root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            // If inflation produced no view, the stub is hidden.
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A parse failure leaves the layout's own text color.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Couldn't parse the color.
                    }
                }
            }
        }
        // Each control is wired to onClick only if the layout has it; the play and pause buttons
        // are also kept in fields for updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        View shuffle = findViewById(R.id.indicator_shuffle_box);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        View repeat = findViewById(R.id.indicator_repeat_box);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        if (themeIndex == -1) {
            themeIndex
                    = ThemeUtils.getThemeIndex(this);
        }

        /*
         * Set up the action bar.
         */
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // homeUpHelper decides, for the classic style, whether home shows as up; that choice
            // is applied together with the theme.
            boolean useHomeAsUp = homeUpHelper.shouldUseHomeAsUp(this, "classic");
            ThemeUtils.setupActionBar(ab, false, useHomeAsUp);
            ThemeUtils.applyTheme(this, ab, themeIndex);
        }
        
        ListView list = this.getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(list);

        /*
         * Load the background image.
         */
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        // The background is loaded only if the layout has the image view.
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.audio64948_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
        // Set when the saved state holds an interrupted track info lookup; together with
        // showingTrackInfo it forces an immediate playlist reload below.
        boolean attemptedToFetch = false;
        if (icicle != null) {
            // Restores what onSaveInstanceState wrote, under the same keys; a saved status text is
            // shown again right away.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                attemptedToFetch = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation; bindList is its only reader.
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Audio64948_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio64948_track_types, R.array.Audio64948_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when track info was involved; otherwise a cached list up to a day old will do.
                long maxAgeMillis = (showingTrackInfo || attemptedToFetch) ? 0
                        : DateUtils.DAY_IN_MILLIS;
                // The manager's reply arrives at playlistReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the list stays unbound until then.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built directly from the track resources
                // and bound at once, with no round trip through the manager.
                playlist = (new PlaylistBuilder(this))
                        .setFolder("Audio64948/playlist_475979_503402_64948")
                        .setTracks(this, R.array.Audio64948_track_files, R.array.Audio64948_track_titles,
                            R.array.Audio64948_track_descriptions, R.array.Audio64948_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                bindList(list);
            }
        } else {
            // After a recreation these flags came from the saved state, so they are computed here
            // only on a fresh start.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio64948_track_types, R.array.Audio64948_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio64948_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        // LifecycleHelper receives the content layout here and is called again from each later
        // lifecycle step.
        LifecycleHelper.onCreate(this, layout);

        UiHelper.setup(this);
        
        // Store the display's current rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // rotation stays -1 when there is no default display.
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // menuInfo comes from the list registered in onCreate, so it carries the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Entries carry the row position as their item id and the action as their group id;
        // onContextItemSelected adds listOffset back.
        int trackPosition = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem track = playlist.getItem(trackPosition);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(6, info.position, 0,
                                   R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, while notification and alarm sounds do
            // not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs created here are reused by the activity, and onPrepareDialog refills them before
        // each showing.
        Dialog dialog;
        switch (id) {
            // Id 0 is the about dialog.
            case 0: {
                dialog = AboutDialogs
                        .createAboutDialog(this);
                break;
            }
            case 2: {
                // Create the dialog only when it is needed.
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                                   .setTitle(R.string.track_info_dialog_title)
                                   .setView(trackInfoView)
                                   .setPositiveButton(android.R.string.ok,
                                           new DialogClickListener(this))
                                   .setOnCancelListener(new DialogCancelListener(this))
                                   .create();
                dialog = alertDialog;
                break;
            }
            case 3: {
                // Id 3 is the indeterminate progress dialog shown while track info is fetched;
                // cancelling it goes to LoadCancelListener.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new LoadCancelListener(this));
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The provider's intent is built once, here, while the Share menu action builds a fresh
        // intent on every use.
        if (shareProviderEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
                if (shareActionProvider != null) {
                    // Sets the history file name and then the share intent.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default options are added to the same menu after the audio ones.
        mi.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when it is needed; a spinner requested before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // LifecycleHelper runs before the superclass's onDestroy.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // A running track info task is cancelled, with interruption allowed, and its item is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        this.audioService = null;

        // Clearing the drawables lets the background image be released together with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row position plus listOffset gives the playlist index; a negative result is ignored.
        int trackPosition = listOffset + position;
        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave retval false, so those items are also offered to ThemeUtils and
        // then to the superclass.
        boolean retval = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so bindList can restore it once the expanded
                // playlist arrives.
                savePosition();
                expandPlaylist();
                retval = true;
                break;
            }
            case R.id.share: {
                startActivity(buildShareIntent());
                retval = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to ThemeUtils
                // and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            }
            // The item always shows "no current track".
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            }
        }
        // Short-circuits, so ThemeUtils sees only items not handled above, and the superclass only
        // items neither of them handled.
        return retval || ThemeUtils.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saving the scroll position here gives bindList the latest values on the next bind.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the dialog only while showingTrackInfo is set. Each section below has a
                // heading, a divider line and a text; all three are shown when the section's field
                // has text and hidden when it is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the no-title text instead of hiding the
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted to the view, so it runs after the new text is
                            // in place.
                            ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new ScrollToPositionRunnable(this, sv));
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Three kinds of lookup. An item that is not an asset goes to FileTrackTask by
                // URI, an asset goes to AudioMetadataTask through a file descriptor, and a live
                // stream goes to MetadataFetchTask unless its URI failed before. Each lookup keeps
                // its task in pendingTask so that onDestroy can cancel it.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (!item.getContentType().isLiveStream()) {
                        if (!item.isAsset()) {
                            pendingItem = item;
                            FileTrackTask pendingTask = new FileTrackTask(
                                    new TrackInfoCallback(this, item));
                            this.pendingTask = pendingTask;
                            pendingTask.execute(item.getUri());
                        } else {
                            pendingItem = item;
                            AudioMetadataTask pendingTask = new AudioMetadataTask(
                                    new TrackInfoCallback(this, item));
                            this.pendingTask = pendingTask;
                            try {
                                String pathname = item.getUri();
                                // Example: folder Audio64948/playlist_475979_503402_64948 and URI
                                // a.mp3 give Audio64948/playlist_475979_503402_64948/a.mp3; a null
                                // or empty folder leaves the URI alone.
                                String playlistFolder = playlist != null ? playlist.getFolder()
                                        : "Audio64948/playlist_475979_503402_64948";
                                String uriString;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    uriString = playlistFolder + "/" + pathname;
                                } else {
                                    uriString = pathname;
                                }
                                AssetFileDescriptor afd
                                        = getAssets().openFd(uriString);
                                pendingTask.execute(afd);
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the pending lookup is cleared
                                // and TrackInfoUpdater is posted to the UI thread for the item.
                                ioe.printStackTrace();
                                this.pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoUpdater(
                                            this, item));
                                }
                            }
                        }
                    } else if (!isNewMetadata(item.getUri())) {
                        /*
                         * The lookup already failed for this URI; show the
                         * track without stream metadata.
                         */
                        postTrackInfo(item, TrackMetadata.empty());
                    } else {
                        pendingItem = item;
                        MetadataFetchTask pendingTask
                                = new MetadataFetchTask(new TrackLoadListener(this,
                                        item));
                        this
                                .pendingTask = pendingTask;
                        String uri = item.getUri();
                        pendingTask.execute(uri);
                    }
                } else {
                    // Without a pending item, TrackInfoErrorNotifier is posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorNotifier(
                                this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the submenu entries that match the stored modes are
        // checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = shuffleMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    // Any other mode checks the off entry, as updateRepeatIndicator shows the off
                    // icon for it.
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selected = repeatMenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: EXPANDED asks for a new expansion, SAVED
        // reloads the file, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio64948_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                /*
                 * Reload it from the cache, accepting a copy up to a day old.
                 */
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        /*
         * The list state is applied in onResume.
         */
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
            ListView list = this.getListView();
            list.onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list position, the pending track info lookup and the track
     * info dialog's contents.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView list = this.getListView();
        // The list state is also kept in the field, which onResume applies.
        listState = list.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Written only while a lookup is pending; onCreate treats its presence as an interrupted
        // lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The dialog's scroll offset is saved only while the dialog is showing.
                trackInfoScrollY = sv.getScrollY();
                /*
                 * Save the position so it will be applied when we reload the
                 * dialog.
                 */
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeUtils.updateActionBar(getSupportActionBar(),
                themeIndex);
        
        playerMode = PodcastPreferences.getPlayerType(this);
        
        /*
         * Bind to the audio service unless it is bound or being bound.
         */
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed; the connection's
            // outcome arrives through audioConnection.
            Intent intent = new Intent("fast.iraqian.audio.action.START",
                                         null,
                                         this, AudioService.class);
            intent.putExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start registers each receiver once.
        if (serviceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("fast.iraqian.broadcast.STATE_CHANGED");
            filter.addAction("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fast.iraqian.broadcast.POSITION_CHANGED");
            filter.addAction("fast.iraqian.broadcast.TRACK_CHANGED");
            filter.addAction("fast.iraqian.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Audio64948$AudioServiceReceiver(this);
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("fast.iraqian.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fast.iraqian.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio64948$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fast.iraqian.Audio64948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fast.iraqian.Audio64948.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio64948$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // If the service isn't bound yet, this only disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio64948_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection has not been reported yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views forces fresh lookups; with trackTitleView null, the next
        // updateSeekBar also reloads the title from the service.
        trackTitleView = null;
        seekBar = null;
        // This also forgets a spinner request that was still pending.
        hideRefreshSpinner();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the "listening to" text for a track: its title followed by
     * album, artist and year, and its URI when the item shows it. Without a
     * title the URI is used.
     *
     * @param track the track to describe, or null.
     * @return the formatted text.
     */
    private String describeTrack(AudioItem track) {
        // Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999),
        // followed by a space and a.mp3 if the item shows its URI a.mp3. Without a title only the
        // URI is used, and a null track gives an empty name.
        String trackTitle = "";
        if (track != null) {
            trackTitle = track.getTitle();
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = track.getUri();
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackTitle = track.getUri();
                } else {
                    trackTitle = "";
                }
            } else {
                String album = track.getAlbum();
                String artist = track.getArtist();
                String year = track.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Fields that are present are joined with commas, in album, artist, year order,
                // inside one pair of parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (track.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Fills the track info fields from the item and, when available, the
     * stream metadata.
     *
     * @param item the track.
     * @param metadata the stream metadata, or null.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only if it is neither null nor, compared by reference,
        // TrackMetadata.empty().
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title Station and song title Tune give Station, a blank line, then
                // Tune.
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the pending lookup and posts the track info to the UI thread.
     * 
     * @param audio an AudioItem containing the information for the track. 
     * @param metadata TrackMetadata containing information about the track.
     */
    void postTrackInfo(AudioItem audio, TrackMetadata metadata) {
        // Clearing these first means that a state saved after this point no longer records a
        // pending lookup.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new StreamInfoShower(this,
                    audio, metadata));
        }
    }

    /**
     * Sets the repeat mode, stores it in the preferences and shows a toast.
     * 
     * @param repeatMode a value from the {@link RepeatMode} enumeration.
     * @param message a message to display, which can also be null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service, our playlist and the indicator all change first; then the mode is written
        // to the preferences, which getRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", 0);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the change to storage before returning.
                editor.commit();
            }
        }
        // Options menu calls pass null, so only taps on the indicators produce a toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Shows the icon for the given repeat mode.
     *
     * @param repeatMode the repeat mode to show.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Changes the shuffle mode, stores it in the preferences and shows a
     * toast.
     * 
     * @param playOrder a value from the {@link PlayOrder} enumeration.
     * @param message a message to display, which can also be null.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            // Choosing shuffle reshuffles our playlist every time, even if it was already
            // shuffled.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The playlist the player service is using.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Without a bound service or a service playlist, only our playlist, the indicator and the
        // preference change.
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            /*
             * Reshuffle the service's playlist too, unless it shares its order
             * with ours.
             */
            if (playOrder == PlayOrder.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist)
                        : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);
        SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", 0);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode, and with it every later playlist load
                // and expansion, reads back.
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Shows the icon for the given shuffle mode.
     *
     * @param playOrder the shuffle mode to show.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Updates both mode indicators from the stored settings.
     */
    void updateModeIndicators() {
        // Both read the preferences rather than the playlist, so the indicators show the stored
        // modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Plays the item at the specified position in the list.
     *
     * @param position the position of the track in the adapter's list
     */
    void playTrack(int position) {
        if (this.playlist != null) {
            // The same number is used as the playlist index and as the adapter position below.
            this.playlist.setCurrentIndex(position);
        }
        // Nothing plays if the adapter has no item at that position or the service isn't bound.
        AudioItem station = (AudioItem) this.getListAdapter().getItem(position);
        if (station != null) {
            if (audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.commitPlaylist();
                // Auto-resume is switched off before the play intent goes out with the chosen
                // index.
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("fast.iraqian.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Dropping the title view makes the next updateSeekBar reload the title from the
                // service.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is also used to bind it;
                // otherwise the seek bar is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Displays a message box via the toast member variable.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the display name of a ringtone type.
     *
     * @param id a RingtoneManager type.
     * @return the name of the type.
     */
    private String ringtoneTypeName(int id) {
        // Any other type throws IllegalArgumentException.
        String retval = "";
        switch (id) {
            case RingtoneManager.TYPE_RINGTONE: {
                retval = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                retval = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                retval = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + id);
            }
        }
        return retval;
    }

    /**
     * 
     * @param formattedTime the track's total time text.
     */
    private void setTimeTotal(String formattedTime) {
        // The view is looked up on first use and then cached.
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(formattedTime);
        }
    }

    /**
     * Shows the current playback time.
     *
     * @param formattedTime the track's current time position text.
     */
    final void setTimeCurrent(String formattedTime) {
        // Found lazily like the total time view; the player-state receiver also writes the time
        // through this method.
        if (timeCurrent == null) {
            timeCurrent
                    = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(formattedTime);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources and save it afterwards.
     */
    final void expandPlaylist() {
        Intent refreshIntent = new Intent("fast.iraqian.Audio64948.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio64948_PlaylistManager.class);
        // An empty playlist carrying the folder and the stored modes is handed to the manager
        // through setCurrentPlaylist, while the intent supplies the track resource ids and the
        // file name.
        Playlist playlist = (new PlaylistBuilder(this))
                .setFolder("Audio64948/playlist_475979_503402_64948")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(this.getShuffleMode())
                .setRepeatMode(this.getRepeatMode())
                .setOwnerClass(this.getClass().getName())
                .build();
        if (playlist != null) {
            Audio64948_PlaylistManager.setCurrentPlaylist(playlist);
            refreshIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio64948_track_files);
            refreshIntent.putExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio64948_track_titles);
            refreshIntent.putExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio64948_track_descriptions);
            refreshIntent.putExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio64948_track_types);
            refreshIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME",
                    "Audio64948_playlist.json");
            // Asks the manager to save the result, which is why the PLAYLIST_EXPANDED handler does
            // not call savePlaylist.
            refreshIntent.putExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(refreshIntent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
            // playlistReceiver, or until onStop.
            showRefreshSpinner();
        } else {
            // If no playlist could be built, the current one is bound again.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindList(getListView());
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis the oldest saved copy that may be used.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("fast.iraqian.Audio64948.PlaylistManager.action.LOAD",
                null, this, Audio64948_PlaylistManager.class);
        loadIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME",
                "Audio64948_playlist.json");
        // onCreate passes 0 when the track info dialog was involved and one day otherwise. A
        // PLAYLIST_NOT_LOADED reply makes playlistReceiver call expandPlaylist.
        loadIntent.putExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Sets the text of the TextView that displays the current track title.
     *
     * @param title the track's title.
     */
    final void setTrackTitle(String title) {
        // statusText is set even when there is no view, so the receivers' comparisons and the
        // saved state see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gets the stored repeat mode.
     *
     * @return the repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", 0);
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; a stored name that isn't a RepeatMode makes
            // valueOf throw.
            String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
        }
        /*
         * Without preferences, fall back to the playlist's setting, then the
         * service's.
         */
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the stored shuffle mode.
     *
     * @return the shuffle mode.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("fast.iraqian.AudioActivity", 0);
        if (prefs != null) {
            // Defaults to SEQUENTIAL; as in getRepeatMode, an unknown stored name throws.
            String mode = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            playOrder = PlayOrder.valueOf(mode);
        }
        /*
         * Without preferences, fall back to the playlist's setting, then the
         * service's.
         */
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the list position and the playlist's state in the preferences.
     */
    private void savePosition() {
        ListView list = this.getListView();
        // Example: first visible row 5, scrolled 12 pixels above the top of the list, stores 5 and
        // -12; bindList's setSelectionFromTop(5, -12) then restores the same view.
        int index = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // These go to this activity's own preferences, not to the shared mode preferences.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Binds a list to the adapter and restores the scroll position.
     *
     * @param list the ListView to bind
     */
    void bindList(ListView list) {
        if (list != null) {
            // The adapter is created once; later binds only swap in the current playlist.
            if (this.getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio64948));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position comes from savePosition; when nothing is stored, the list starts
            // at the top.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView lv = getListView();
                lv.setSelectionFromTop(index, top);
            }
            // Auto-play starts track 0 when the player is idle, or when it is paused on another
            // playlist. The flag is cleared only once both the playlist and the service exist, so
            // a bind before the service connects keeps it for a later bind.
            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean playingOurs
                            = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playerActive = audioService.isIdle()
                            || (audioService.isPaused() && !playingOurs);
                    if (playerActive) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Hands the new playlist to the player service, carrying over the current
     * track and player state when the service plays an equivalent playlist.
     *
     * @param newPlaylist the playlist that was loaded.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginCompare();
                // If the service already holds our current playlist object, no track mapping is
                // needed, only the state copy below.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the one playing.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by URI. Example: a playing track that was at old index 4 and
                    // is found at index 2 in the new list makes 2 current.
                    if (trackPosition == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackPosition),
                            audioService.getCurrentItem())) {
                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            trackPosition = newPlaylist.indexOfItem(audio);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(audio.getUri());
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    // A failed search (-1) leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The player state is copied, so the new playlist reports the same state as the
                // service.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.commitPlaylist();
        }
    }

    /**
     * Tests whether the device may have telephony. A missing telephony
     * manager counts as telephony.
     * 
     * @return false if the device definitely has no telephony, true
     * otherwise.
     */
    private boolean hasTelephony() {
        boolean retval;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            retval = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Builds the intent that shares what is playing or selected.
     *
     * @return the share intent.
     */
    private Intent buildShareIntent() {
        String name = "";
        // While the service has a track, the text is its now-playing text unless that is the
        // no_track text, plus the URI when the item shows it, so the text may be only the URI.
        // Otherwise our playlist's current item is described.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(
                    this.getString(R.string.no_track))) {
                name = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.showsUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.getUri();
                }
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                name = describeTrack(playlist.getCurrentItem());
            }
        }
        // Any empty result falls back to the listening-to text with the app title.
        if (name.length() == 0) {
            name = getString(R.string.listening_to,
                    ThemeUtils.getAppTitle(this, themeIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, name);
        return shareIntent;
    }

    /**
     * Shows a progress indicator in place of the "Refresh" action, or
     * remembers to do so once the action exists.
     */
    private void showRefreshSpinner() {
        // If the menu isn't built yet, the request is remembered and onCreateOptionsMenu applies
        // it.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Restores the "Refresh" action.
     */
    final void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Also clears any pending request, so a later menu build shows the plain action.
        refreshSpinnerPending = false;
    }

    /**
     * Updates the seek bar, times and buttons from the player service.
     */
    final void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays our playlist; otherwise the bar is disabled and
            // nothing else changes.
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();
                    // Max is the track duration; the current and total times are then formatted,
                    // with -1 shown as 0:00.
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTimeTotal(TimeFormatter.format(totalDuration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater is posted one second ahead, and only while the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(
                        this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets the seek bar and the current time to zero.
     */
    void resetSeekBar() {
        // Looks the bar up again if onStop cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Stops the current time blinking and shows it.
     */
    void showCurrentTime() {
        // Needs the time view, which the blinking toggles.
        if (progressTimer != null && timeCurrent != null) {
            progressTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the current time blink, as while paused.
     */
    void startTimeBlinking() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    /**
     * True only when the service is bound, we have a playlist and the service's playlist is the
     * same one; the receivers and several controls gate their work on it.
     */
    final boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the pause button while our playlist is playing and the play
     * button otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service plays our playlist; in
        // every other case the play button shows.
        boolean isPlayingStation = playing && this.isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing && isPlayingStation) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing && isPlayingStation) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param url a track URI.
     * @return true if the URI differs from the last one whose lookup failed.
     */
    boolean isNewMetadata(String url) {
        // A null URL counts as not new, so a live stream without a URI goes straight to empty
        // metadata.
        return url != null && !url.equals(lastBadStreamUri);
    }

    /**
     * Tests whether the cache service holds a file for the URI.
     *
     * @param uri a track URI.
     * @return true if the cached file exists.
     */
    boolean isCached(String uri) {
        // Needs the cache service; the cached file's path is checked on disk on each call.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands the playlist to the playlist manager to be saved as
     * Audio64948_playlist.json.
     */
    final void savePlaylist() {
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent;
        // playlistReceiver ignores the PLAYLIST_SAVED broadcast that follows.
        Intent saveIntent = new Intent("fast.iraqian.Audio64948.PlaylistManager.action.SAVE",
                null, this, Audio64948_PlaylistManager.class);
        saveIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME",
                "Audio64948_playlist.json");
        Audio64948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
