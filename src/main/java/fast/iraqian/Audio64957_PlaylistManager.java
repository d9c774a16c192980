package fast.iraqian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on a worker thread, keeps its status in its own
 * preferences file, and answers by broadcast.
 */
public class Audio64957_PlaylistManager extends IntentService {

    // the preferences file name:
    private static final String PREFS_FILENAME = "fast.iraqian.Audio64957.PlaylistManager";

    // The status preferences key:
    private static final String KEY_STATUS = "STATUS";

    // The STATUS broadcast intent extra:
    public static final String EXTRA_STATUS = "fast.iraqian.PlaylistManager.extra.STATUS";

    // The FILENAME broadcast intent extra:
    public static final String EXTRA_FILENAME = "fast.iraqian.PlaylistManager.extra.FILENAME";

    // The PLAYLIST_ID broadcast intent extra:
    public static final String EXTRA_PLAYLIST_ID = "fast.iraqian.PlaylistManager.extra.PLAYLIST_ID";

    // The LOAD intent action:
    public static final String ACTION_LOAD = "fast.iraqian.Audio64957.PlaylistManager.action.LOAD";

    // the LOAD intent MAX_AGE_MILLISECS extra:
    public static final String EXTRA_MAX_AGE_MILLISECS = "fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The default MAX_AGE_MILLISECS for a "fresh" playlist (24 hours):
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // the PLAYLIST_LOADED broadcast action:
    public static final String ACTION_PLAYLIST_LOADED = "fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // the PLAYLIST_NOT_LOADED broadcast action:
    public static final String ACTION_PLAYLIST_NOT_LOADED = "fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // the SAVE intent action:
    public static final String ACTION_SAVE = "fast.iraqian.Audio64957.PlaylistManager.action.SAVE";

    // the PLAYLIST_SAVED broadcast action:
    public static final String ACTION_PLAYLIST_SAVED = "fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // the ERROR broadcast action:
    public static final String ACTION_ERROR = "fast.iraqian.Audio64957.PlaylistManager.broadcast.ERROR";

    // the EXPAND intent action:
    public static final String ACTION_EXPAND = "fast.iraqian.Audio64957.PlaylistManager.action.EXPAND";

    // the FILES_RES_ID extra:
    public static final String EXTRA_FILES_RES_ID = "fast.iraqian.PlaylistManager.extra.FILES_RES_ID";

    // the TITLES_RES_ID extra:
    public static final String EXTRA_TITLES_RES_ID = "fast.iraqian.PlaylistManager.extra.TITLES_RES_ID";

    // the DESCRIPTIONS_RES_ID extra:
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // the TRACK_TYPES_RES_ID extra:
    public static final String EXTRA_TRACK_TYPES_RES_ID = "fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // the SAVE_AFTER_EXPANDING extra:
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // the PLAYLIST_EXPANDED broadcast action:
    public static final String ACTION_PLAYLIST_EXPANDED = "fast.iraqian.Audio64957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // the CANCEL intent action:
    public static final String ACTION_CANCEL = "fast.iraqian.Audio64957.PlaylistManager.action.CANCEL";

    // the storage object of the current load or save:
    private volatile PlaylistStorage storage;

    // the expander object of the current expand:
    private volatile PlaylistBuilder expander;

    // true if a cancel was requested:
    private volatile boolean cancelRequested;

    // denotes the current status of the tasks:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the currently loaded and expanded playlist:
    private static Playlist currentPlaylist;

    /**
     * The name passed to super becomes the worker thread's name.
     */
    public Audio64957_PlaylistManager() {
        super("Audio64957_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the service stops, including after a CANCEL intent calls stopSelf.
     */
    @Override
    public void onDestroy() {

        // do not cancel a save in progress:
        if (status != PlaylistStatus.SAVING) {
            // A pending or running load is marked cancelled, but a save is left to finish so the
            // file is not left half written.
            if (storage != null &&
                    (storage.isPending() ||
                     storage.isRunning())) {

                // set the storage task's state to cancelled:
                storage.state = TaskState.CANCELLED;

            } // if
        } // if

        // An expand in progress is always stopped, even when a save is running.
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        } // if

        // Call super:
        super.onDestroy();
    }

    // handles the LOAD, EXPAND and SAVE actions on the worker thread:
    @Override
    protected void onHandleIntent(Intent intent) {

        // Set only by EXPAND, and only when a filename was supplied.
        boolean saveAfterExpanding = false;
        Playlist p = null;
        String filename = null;
        Intent i;

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is written to preferences before any work starts, so a poller sees the
                // load as busy at once.
                setStatus(PlaylistStatus.LOADING);

                // get the incoming parameters:
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; 0 or a negative value turns the age
                // check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An absent or empty filename fails at once without creating a storage object.
                if (filename == null || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // On return, status holds FRESH, STALE, NOT_FOUND or ERROR_LOADING; the
                    // NOT_LOADED broadcast reports it.
                    p = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel flagged by the flag or on either task overrides whatever the load
                    // returned, so a cancelled load is never published.
                    if (!cancelRequested &&
                        (storage == null || !storage.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {

                        if (p != null) {
                            // Always true here, because the outer check already ruled out null.
                            if (p != null) {

                                // prepare intent to broadcast result:
                                i = new Intent();
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers can read it straight away.
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // set recently created playlist as application's playlist:
                                setCurrentPlaylist(p);

                                // broadcast result:
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                                i = null;
                            }
                        } else {

                            // prepare intent to broadcast result:
                            i = new Intent();
                            // A stale, missing or unreadable file takes this path, with its status
                            // attached.
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // broadcast result:
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                            i = null;
                        }
                    } else {
                        // CANCELLED_LOADING is set before broadcastError, because the broadcast
                        // reads status for its STATUS extra.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND works on the playlist already in memory; with none loaded it fails below
                // with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                // get the incoming parameters:
                p = getCurrentPlaylist();
                // Held apart from p, because p is set to null on failure and the error broadcast
                // still needs the id.
                String playlistId = null;

                if (p != null) {

                    playlistId = p.getId();

                    // A missing id gives 0; getStringArray with an id of 0 throws
                    // Resources.NotFoundException, and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check; savePlaylist later rejects both null and
                    // empty.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } // if

                    // assuming that the current playlist has
                    // already been loaded into memory:
                    if (cancelRequested) {

                        // A cancel that arrived before expansion began skips the work and ends
                        // the handling here, so neither the success nor the error path runs.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                        p = null;
                        return;

                    } else if (p != null) {

                        Resources r = getResources();

                        if (r != null) {

                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it from another thread.
                            expander = new PlaylistBuilder(p.getId(), p.getName());

                            // Always true straight after new.
                            if (expander != null) {

                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // expand the existing playlist...
                                p = expander
                                        .setVersion(p.getVersion())
                                        .setSettings(p.getSettings())
                                        .setTracks(p.getTracks())
                                        .setCategories(p.getCategories())
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();

                            } else {
                                p = null;
                            } // if
                        } else {
                            p = null;
                        } // if
                    } else {
                        // nothing to do, since there is no playlist:
                        p = null;
                    } // if

                    // A cancelled expander wins over any result that build() returned.
                    if (expander != null && expander.isCancelled()) {

                        // this task was interrupted before it could expand:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (p != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // Always true here, because the enclosing branch already checked p.
                            if (p != null) {

                                // prepare intent to broadcast result:
                                i = new Intent();
                                i.setAction(ACTION_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // set recently created playlist as application's playlist:
                                setCurrentPlaylist(p);

                                // broadcast result:
                                i.putExtra(EXTRA_PLAYLIST_ID, p.getId());
                                // The broadcast goes out before the save, so listeners see
                                // EXPANDED even if the save later fails.
                                sendBroadcast(i);
                                i = null;

                            } // if

                            // checked to see whether caller flagged
                            // this operation for saving:
                            if (saveAfterExpanding) {
                                // The save sets SAVING, then SAVED or ERROR_SAVING, so after it
                                // EXPANDED is no longer the stored status.
                                savePlaylist(p, filename);
                            } // if

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        } // if
                    }

                } else {

                    // nothing to do:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    broadcastError(null, null);

                } // if

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself; this earlier call makes the status
                // visible before the playlist is read.
                setStatus(PlaylistStatus.SAVING);

                // get application's playlist:
                p = getCurrentPlaylist();

                // get the incoming parameters:
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or an empty filename ends as ERROR_SAVING.
                savePlaylist(p, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // the cancel processing occurs in onStartCommand()
            }
        }
    }

    // handle a cancel request immediately, before it reaches the intent queue:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the intent arrives, so a cancel can reach work
        // in progress on the worker thread.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // set a flag so the running operation can be interrupted:
                cancelRequested = true;

                // if a storage task exists, set it to cancelled state:
                if (storage != null) {
                    // Sets the storage state directly, and does so even during a save, unlike
                    // onDestroy.
                    storage.state = TaskState.CANCELLED;
                } // if

                // if the expander exists, stop it:
                if (expander != null) {
                    // The cancel flag is never reset to false, so later LOAD or EXPAND intents
                    // handled by this same instance report as cancelled.
                    expander.cancel();
                } // if

                // stop self, since service was sent a cancel intent:
                stopSelf();

            } // if
        } // if

        // let the intent service queue the intent:
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads the playlist from a file and creates a Playlist object from it:
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stays null on every path except a fresh, successful read.
        Playlist p = null;

        // grab an instance of the playlist storage:
        storage = new PlaylistStorage();

        // Always true straight after new.
        if (storage != null) {

            try {

                // take the time before reading, since reading can take a while:
                long now = System.currentTimeMillis();

                // read the playlist file:
                storage.load(this, filename);

                // a cancelled or failed read leaves the playlist unloaded:
                if (storage.isCancelled() || storage.isFailed()) {
                } else {

                    // Example: a file stamped 25 hours ago against the 24 hour default gives
                    // 90,000,000 > 86,400,000, so the playlist is stale.
                    long timeSinceLastDownload = now - storage.timestamp;

                    // if max age has been passed in, enforce it (0 max age means * never * expire):
                    if (maxAgeMillisecs > 0 && (timeSinceLastDownload < 0 || timeSinceLastDownload > maxAgeMillisecs)) {

                        // cached playlist is stale:
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // cached playlist is fresh, so convert it to an object graph:
                        p = storage.readPlaylist(this);

                        // FRESH is set only after readPlaylist returns; if readPlaylist throws
                        // IOException, the status becomes ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                    } // if
                } // if
            } catch (FileNotFoundException e) {

                // playlist has never been created:
                p = null;

                // flag this condition:
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // debug stack trace:
                e.printStackTrace();

                // flag this condition:
                setStatus(PlaylistStatus.ERROR_LOADING);

            } // try
        } // if

        // Stale, cancelled and failed reads all return null; only the status tells them apart.
        return p;
    }

    // save a playlist to a file:
    private void savePlaylist(Playlist p, String filename) {

        // Any rejected input falls through to the error broadcast at the end of the method.
        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // attempt to write the playlist to the file:
            storage = new PlaylistStorage(p);
            // Always false straight after new; returning here would skip the error broadcast.
            if (storage == null) {
                return;
            } else {

                try {

                    // write the playlist file:
                    storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // broadcast result:
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                    // Returns early so the error path below runs only on a failure.
                    return;

                } catch (IOException e) {

                    // debug stack trace:
                    e.printStackTrace();

                } // try
            } // if
        } // if

        // notify the caller that a save failed:
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null or empty here; broadcastError leaves out only a null one.
        broadcastError(filename, null);
    }

    // get the status of the playlist loading process:
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {

        // Returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // get app's private preferences:
        SharedPreferences sp = ctxWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } // if

        return status;
    }

    // set the status of the playlist loading process:
    private void setStatus(PlaylistStatus status) {

        // Updates the in-memory copy first; broadcastError and onDestroy read this field.
        this.status = status;

        // put status to app's private preferences:

        // get app's private preferences:
        SharedPreferences sp = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (sp == null) {
        } else {

            SharedPreferences.Editor e = sp.edit();

            if (e == null) {
            } else {

                // store the status:
                e.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the stored value matches the field before the
                // next step runs.
                e.commit();
                e = null;

            } // if
        } // if
    }

    // broadcast error:
    private void broadcastError(String filename, String playlistId) {

        // set up the intent to broadcast the error:
        Intent i = new Intent();
        // Every failure and cancel shares this one action, and the STATUS extra tells them apart.
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // set the other parameters:
        i.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must allow for either extra being absent.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        } // if
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } // if

        sendBroadcast(i);
    }

    // get the current playlist:
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance; it is not synchronized between
        // threads.
        return currentPlaylist;
    }

    // set the current playlist:
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // is the current playlist being expanded right now?:
    static boolean isExpanding(ContextWrapper ownerActivity) {

        // Reads the stored status, so it works without a reference to the running service.
        boolean isExpanding = false;

        // see if an expand is in progress right now..
        if (getStatus(ownerActivity) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        } // if

        return isExpanding;
    }

    // is the current playlist being loaded or expanded right now?:
    static boolean isLoadingOrExpanding(ContextWrapper ownerActivity) {

        boolean isLoadingOrExpanding = false;
        // Reads the stored status once, so both comparisons see the same value.
        PlaylistStatus currentStatus = getStatus(ownerActivity);

        if ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING)) {
            isLoadingOrExpanding = true;
        } // if

        return isLoadingOrExpanding;
    }

    // is the current playlist being saved or expanded right now?:
    static boolean isSavingOrExpanding(ContextWrapper ownerActivity) {

        boolean isSavingOrExpanding = false;
        // Reads the stored status once, so both comparisons see the same value.
        PlaylistStatus currentStatus = getStatus(ownerActivity);

        if ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING)) {
            isSavingOrExpanding = true;
        } // if

        return isSavingOrExpanding;
    }
}
