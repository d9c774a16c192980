/*
 * Handles playlist requests one intent at a time on the IntentService worker thread. LOAD reads a
 * saved playlist and drops it when it is too old. EXPAND builds a full playlist from the current
 * one plus four string-array resources. SAVE writes the current playlist to a file. Status is kept
 * in a volatile field and mirrored in a preference file named for this class, and outcomes are
 * reported through actions under this class's own prefix. CANCEL takes effect in onStartCommand by
 * flagging the service and cancelling the active tasks.
 */
package fast.iraqian;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through broadcasts.
 */
public class Audio64955_PlaylistManager extends IntentService {

	/**
	 * Playlist shared for the whole process. LOAD and EXPAND replace it on success, EXPAND reads
	 * it as input, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread and read on the worker thread, hence volatile. It is never reset
	 * once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the task of the latest load or save, so cancellation can reach it from the main
	 * thread.
	 */
	private volatile PlaylistStorage storageTask;
	private volatile PlaylistBuilder expanderTask;

	/**
	 * Most recent status. Error and not-loaded broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Yields the playlist only for a fresh, successful load and null otherwise. The cause is
	 * recorded as STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the task reports
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxValidMillis) {		
        storageTask = new PlaylistStorage();
        Playlist result = null;
        if (storageTask != null) {
	        try {
	        	// Taken before the load starts, so time spent reading the file does not count
	        	// toward the age.
	        	long currentTsMillis = System.currentTimeMillis();
				storageTask.load(this, filename);
				if (!storageTask.isCancelled() && !storageTask.isFailed()) {
		        	long savedTsMillis = storageTask.timestamp;
		        	long ageMillis = currentTsMillis - savedTsMillis;
					// A limit of zero or less disables the check, and a saved time in the future
					// is treated as stale. Example: with a limit of 3,600,000 ms and a file saved
					// 1,800,000 ms ago, the age is within the limit, so the playlist is read and
					// the status becomes FRESH.
					if (maxValidMillis > 0 && (ageMillis < 0 || ageMillis > maxValidMillis)) {
						setStatus(PlaylistStatus.STALE);
		        	} else {
		        		result = storageTask.readPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        	}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException clause, which would otherwise take missing files as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
	}
	
	/**
	 * Reads the persisted status so that callers holding only a context can check progress.
	 * Returns UNKNOWN if nothing was stored; an unrecognised stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences("fast.iraqian.Audio64955.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Stores the playlist under filename and broadcasts PLAYLIST_SAVED. Invalid arguments or an
	 * IOException lead to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failureFlag = true;
		// The block exists only so the argument check can break to the common failure path.
		do {
			if (playlist == null || filename == null || "".equals(filename)) {
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			storageTask = new PlaylistStorage(playlist);
			if (storageTask == null) {
				return;
			}
			try {
				storageTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Reached only when save did not throw.
				failureFlag = false;
				// Broadcast success
				{
					Intent broadcast = new Intent();
					broadcast.setAction("fast.iraqian.Audio64955.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}						
			} catch (IOException e) {
				e.printStackTrace();
				failureFlag = true;
			}
		} while (false);	
		// Handle failure
		if (failureFlag == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
			
	/**
	 * Keeps the field and the preference in step. commit writes before returning, so readStatus
	 * sees the value immediately afterwards.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.Audio64955.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());					
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status, which the caller must set beforehand. Extras for filename and
	 * playlist id are added only when they are given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("fast.iraqian.Audio64955.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fast.iraqian.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("fast.iraqian.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);		
	}
	
	/**
	 * Based on the persisted status rather than the field, so these helpers work without a handle
	 * on the service.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus status = Audio64955_PlaylistManager.readStatus(caller);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = Audio64955_PlaylistManager.readStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = Audio64955_PlaylistManager.readStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio64955_PlaylistManager() {
        super("Audio64955_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
		super.onCreate();		
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING, the storage task is not touched.
    	if (status != PlaylistStatus.SAVING && storageTask != null) {
    		// A save in progress is left to finish
			if (storageTask.isRunning() || storageTask.isPending()) {
				storageTask.state = TaskState.CANCELLED;
       		}
    	}
    	if (expanderTask != null) {
	    	if (expanderTask.isRunning() || expanderTask.isPending()) {
	    		expanderTask.cancel();
	    	}
    	}
    	super.onDestroy();    	
    }
    
    /**
     * Each action runs in a do/while(false) so an error can broadcast and break before later
     * steps.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
		final String action = intent.getAction();
		if ("fast.iraqian.Audio64955.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
			// Defaults to 86,400,000 ms (24 × 60 × 60 × 1000), one day; zero or less accepts any
			// age.
			long maxValidMillis = intent.getLongExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			do {
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
			    	break;
				}
				final Playlist playlist = loadPlaylist(filename, maxValidMillis);
				// A CANCEL may have come in during the load; it wins over a successful result, and
				// the playlist is not published.
				if (cancelled || (storageTask != null && storageTask.isCancelled()) || (expanderTask != null && expanderTask.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		break;
				}
				if (playlist != null) {
					// Broadcast success
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("fast.iraqian.Audio64955.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers already see the loaded playlist.
						Audio64955_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);						
						sendBroadcast(broadcast);
					}
				} else {
   					// Broadcast failure
					Intent broadcast = new Intent();
					broadcast.setAction("fast.iraqian.Audio64955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason, such as STALE or NOT_FOUND, or LOADING when the task
					// failed without an exception.
					broadcast.putExtra("fast.iraqian.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
    			}
			} while (false);
		} else if ("fast.iraqian.Audio64955.PlaylistManager.action.EXPAND".equals(action)) {
			// Requires a playlist published earlier; without one the error broadcast goes out with
			// no extras but the status.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = Audio64955_PlaylistManager.getCurrentPlaylist();
			do {
				if (current == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		break;
				}
	    		String playlistId = current.getId();
				// Missing resource id extras default to 0.
				int filesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
				// Requires the flag and a filename other than empty. A null filename still passes
				// here and is rejected in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, current.getId());
		    		break;
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Assigned to the field before building so a concurrent CANCEL can call
						// cancel on it.
						expanderTask = new PlaylistBuilder(current.getId(), current.getName());
						if (expanderTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies metadata from the current playlist and fills tracks from the
							// four parallel arrays.
							playlist = expanderTask
									.setDescription(current.getDescription())
									.setAuthor(current.getAuthor())
									.setCategory(current.getCategory())
									.setArtwork(current.getArtwork())
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// cancellation may have occurred while expanding
				if (expanderTask != null && expanderTask.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		break;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("fast.iraqian.Audio64955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published ahead of the broadcast so receivers get the expanded playlist.
						Audio64955_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra("fast.iraqian.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcast);
					}
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
					break;
    			}
				// Save only after the expanded playlist has been broadcast
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} while (false);
		} else if ("fast.iraqian.Audio64955.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);			
			// Uses the shared playlist; when none exists, savePlaylist ends in ERROR_SAVING.
			savePlaylist(Audio64955_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME"));
		} else if ("fast.iraqian.Audio64955.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}    

    /**
     * Runs on the main thread before queuing, so a CANCEL takes effect while an earlier intent is
     * still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("fast.iraqian.Audio64955.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (storageTask != null) {
    				storageTask.state = TaskState.CANCELLED;
    			}
    			if (expanderTask != null) {
    				expanderTask.cancel();
    			}
    			stopSelf();
    		}
    	}
    	// The intent is still queued afterwards; onHandleIntent ignores CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }

}
