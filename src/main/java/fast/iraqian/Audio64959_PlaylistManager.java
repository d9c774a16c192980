/*
 * Runs playlist jobs (loading from a file, expanding with string-array resources, saving to a
 * file) one at a time on the IntentService worker thread, chosen by the intent action. Each job
 * records its progress through setStatus, which keeps the value in a field and in private shared
 * preferences so the static query methods can read it from any context. Results reach other
 * components only as broadcasts, and the loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read. A CANCEL intent is caught in onStartCommand on the main thread and
 * raises flags the worker checks at fixed points.
 */
package fast.iraqian;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio64959_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process; a successful LOAD or EXPAND
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may mark this
	 * storage task cancelled while the worker thread uses it; a new one is created for every load
	 * and save.
	 */
	private volatile PlaylistStorage playlistFile;
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
	 * it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL intent, so every later LOAD or EXPAND handled by this
	 * same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	public Audio64959_PlaylistManager()
	{
		super("Audio64959_PlaylistManager");
	}

	
	
	/**
	 * Reads the status last stored by setStatus and returns UNKNOWN when none was ever stored;
	 * PlaylistStatus.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences("fast.iraqian.Audio64959.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * Checks if this service is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * Checks if this service is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING when storage reports failure or cancellation without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		long currentTime;

		playlistFile = new PlaylistStorage();
		if (playlistFile != null) {
			try {
				// Taken before load, so time spent reading does not count toward the file's age.
				currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long fileAge = currentTime - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. With the default of
					// 86,400,000 ms, a file stamped 25 hours ago has fileAge 90,000,000 and is
					// STALE; a future timestamp gives a negative age and is STALE too.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fileNotFound) {
				// The playlist file was not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException readFailure) {
				// Error reading from the file.
				readFailure.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}		
		
		return result;		
	}

	

	
	/**
	 * Writes through a new PlaylistStorage and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and broadcasts an
	 * error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStorage(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
		        sendBroadcast(intent);				
			}
			catch (IOException ex) {
				// An error has occurred while writing to the file.
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}				
		}
	}

	

	
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		// Store the new status in memory.
		this.status = status;
		
		// Store the status value in the shared preferences so that it can be read from outside the object.
		SharedPreferences prefs = getSharedPreferences("fast.iraqian.Audio64959.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	
	
	/**
	 * Sends the ERROR broadcast with the current status name and, when not null, the filename and
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("fast.iraqian.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("fast.iraqian.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
	}
	
	
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	
	/**
	 * Runs on the worker thread, one intent at a time; CANCEL and unknown actions do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        
        Playlist playlist = null;
        String filename;
        Resources resources;

        filename = null;
        final String action = intent.getAction();
        
        // LOAD
        if ("fast.iraqian.Audio64959.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            
            filename = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
            
            long defaultDuration = DateUtils.DAY_IN_MILLIS;
        	// Without the extra the maximum age is one day; zero or less accepts a file of any
        	// age.
        	long playlistMaxAge = intent.getLongExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultDuration);
        	       	
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
            else {
            	playlist = loadPlaylist(filename, playlistMaxAge);
            	
                // Checked after the load returns and wins over a loaded playlist, which is dropped
                // while currentPlaylist stays unchanged; playlistExpander is whatever an earlier
                // EXPAND left, so a cancelled expansion also makes this load report cancelled.
                if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                else if (playlist != null) {
                	if (playlist != null) {
                		Intent loadedIntent = new Intent();
                		loadedIntent.setAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers can fetch the playlist with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        
                        loadedIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
        			}                	
                }   
                else {
            		Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("fast.iraqian.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            }        	
        }



        // EXPAND
        else if ("fast.iraqian.Audio64959.PlaylistManager.action.EXPAND".equals(action)) {
        	String playlistId;
        	String[] files, titles, descriptions, trackTypes;
        	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        	
        	
        	// EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist must
        	// come first; with none, ERROR_EXPANDING is broadcast with no filename or id.
        	setStatus(PlaylistStatus.EXPANDING);
        	playlist = currentPlaylist;
        	
        	if (playlist != null) {
        		playlistId = playlist.getId();
        		filesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID", 0);
        		titlesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID", 0);
        		descriptionsResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		trackTypesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		filename = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
        		
        		// A null filename passes this test; savePlaylist then reports ERROR_SAVING after
        		// the expanded broadcast.
        		boolean saveAfterExpanding = (!"".equals(filename) && 
        				intent.getBooleanExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        		
        		if (cancelled) {
        		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		    broadcastError(null, playlist.getId());
        			playlist = null;
        			return;
        		}
            	else if (playlist != null) {
            		resources = getResources();
    				if (resources != null) {
    					
    					// Stored in the field before use so a CANCEL on the main thread can reach
    					// it during expand.
    					playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getName());
    					if (playlistExpander != null) {
    						files = resources.getStringArray(filesResId);
    						titles = resources.getStringArray(titlesResId);
    						descriptions = resources.getStringArray(descriptionsResId);
    						trackTypes = resources.getStringArray(trackTypesResId);
    						
    						// Copies tracks, settings, description and creation time into the
    						// builder, passes the four resource arrays to expand, and takes the
    						// result of build as the expanded playlist; currentPlaylist is
    						// untouched until success.
    						playlist = playlistExpander
    								.setTracks(playlist.getTracks())
    								.setSettings(playlist.getSettings())
    								.setDescription(playlist.getDescription())
    								.setCreationTime(playlist.getCreationTime())
    								.expand(files, titles, descriptions, trackTypes)
        		        		    .build();
    					}
    					else {
    						playlist = null;
    					}
    				}
    				else {
    					// Signal an error when no resources are available.
    					playlist = null;
    				}
            	}
            	else {
            		playlist = null;
            	}
            	
            	// The builder's cancel flag is checked before the result, so a cancelled expansion
            	// reports CANCELLED_EXPANDING even if build returned a playlist.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
        			// Expanding was cancelled through the PlaylistBuilder object.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);

            		// No error occurred, notify other components about the newly expanded playlist.
            		if (playlist != null) {
            			Intent expandedIntent = new Intent();
            			expandedIntent.setAction("fast.iraqian.Audio64959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);               			

            			currentPlaylist = playlist;
            			
            			expandedIntent.putExtra("fast.iraqian.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            			sendBroadcast(expandedIntent);
            		}
            		
            		// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
            		// SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			// Write the expanded playlist to disk.
            			savePlaylist(playlist, filename);
            		}
            	}            	            				
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
        		}
        	}
        	else {
        		// There is no current playlist to expand.
        		playlist = null;
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}

        }
        
        
        
        // CANCEL
        else if ("fast.iraqian.Audio64959.PlaylistManager.action.CANCEL".equals(action)) {
        	
        	// Cancelling is handled within onStartCommand().
        	
        }



        // SAVE
        else if ("fast.iraqian.Audio64959.PlaylistManager.action.SAVE".equals(action)) {
        	
        	setStatus(PlaylistStatus.SAVING);
        	playlist = currentPlaylist;
            filename = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
	}
	
	
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL acts while onHandleIntent
	 * is busy with an earlier job: it sets the flag, marks the current storage task and builder
	 * cancelled, and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("fast.iraqian.Audio64959.PlaylistManager.action.CANCEL".equals(action)) {

            	cancelled = true;
            	if (playlistFile != null) {
            		playlistFile.state = TaskState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	
                stopSelf();                
            }
        }

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);

    }
	
		
}
