package fast.iraqian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An IntentService that loads/saves/expands playlists from files.
 */

public class Audio65141_PlaylistManager extends IntentService
{
  // VARIABLES

  private static Playlist currentPlaylist = null;
  private volatile PlaylistBuilder expander = null;
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistStorage storage = null;

  // CONSTRUCTOR
 
  public Audio65141_PlaylistManager()
  {
    super("Audio65141_PlaylistManager");
  }

  // STATIC METHODS

  // Returns a reference to the playlist currently held in memory.

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  // Loads a playlist from the specified internal file only if it is not "out of date".

  private Playlist loadPlaylist(final String internalFileName, final long maxPlaylistAgeMilliSecs)
  {
    Playlist theNewPlaylist = null;

    storage = new PlaylistStorage();
    if (storage != null)
    {
      try
      {
        final long currentTimeMillis = System.currentTimeMillis();
        storage.load(this, internalFileName);
        if (!(storage.isCancelled() || storage.isFailed()))
        {
          // The current time is read before load(), so the time spent opening the file does not
          // count toward the age. A negative age means the saved timestamp lies in the future, and
          // such a file is treated as stale. A maximum age of zero or less turns the age check
          // off. For example, with the default 86,400,000 ms, a file saved 90,000,000 ms ago is
          // stale.
          final long ageMilliSecs = currentTimeMillis - storage.timestamp;
          if ((maxPlaylistAgeMilliSecs > 0)
              && ((ageMilliSecs < 0)
                  || (ageMilliSecs > maxPlaylistAgeMilliSecs)))
            setStatus(PlaylistStatus.STALE);
          else
          {
            // Load the playlist from storage
            theNewPlaylist = storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return theNewPlaylist;
  }

  // Returns the current playlist loading/expanding status from SharedPreferences.

  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    // Returns UNKNOWN when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
      context.getSharedPreferences("fast.iraqian.Audio65141.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  // Sets the current playlist.

  static void setCurrentPlaylist(final Playlist newPlaylist)
  {
    currentPlaylist = newPlaylist;
  }

  // Saves a specified playlist to a file.

  private void savePlaylist(final Playlist playlist, final String saveToFile)
  {
    // A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
    // broadcast, the same outcome as an IOException.
    if ((playlist != null) && (saveToFile != null) && (!"".equals(saveToFile)))
    {
      // Save the current playlist to the specified file
      setStatus(PlaylistStatus.SAVING);
      storage = new PlaylistStorage(playlist);
      if (storage == null)
        return;

      try
      {
        storage.save(this, saveToFile);
        setStatus(PlaylistStatus.SAVED);

        // Send a broadcast so that other components know the playlist was saved
        final Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction("fast.iraqian.Audio65141.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
        playlistSavedBroadcastIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", saveToFile);
        sendBroadcast(playlistSavedBroadcastIntent);
        return;
      }
      catch (IOException e) 
      {
        e.printStackTrace();
      }
    }

    // This is reached only on a failure; the success path returns early after broadcasting
    // PLAYLIST_SAVED.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveToFile, null);
  }

  // PRIVATE METHODS

  // Sets the playlist loading/expanding status in SharedPreferences.

  private void setStatus(PlaylistStatus status)
  {
    // The status is kept in a field for broadcasts and onDestroy, and in SharedPreferences so that
    // the static getStatus can read it from other components without a service instance. commit()
    // writes synchronously, so the stored value is up to date before any broadcast that follows.
    this.status = status;

    // Save the status to SharedPreferences

    SharedPreferences prefs =
        getSharedPreferences("fast.iraqian.Audio65141.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  // Broadcasts an error message that can be received by other components.

  private void broadcastError(final String contextFileName, final String contextPlaylistId)
  {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("fast.iraqian.Audio65141.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT); 
    // This reports the status set just before the call, so callers must call setStatus first.
    errorIntent.putExtra("fast.iraqian.PlaylistManager.extra.STATUS", status.name());
    if (contextFileName != null)
      errorIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", contextFileName);
    if (contextPlaylistId != null)
      errorIntent.putExtra("fast.iraqian.PlaylistManager.extra.PLAYLIST_ID", contextPlaylistId);
    sendBroadcast(errorIntent);
  }

  // Returns true if the playlist currently maintained by the intent service is being expanded.

  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  // Returns true if the playlist currently maintained by the intent service is being loaded or expanded.

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  // Returns true if the playlist currently maintained by the intent service is being saved or expanded.

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  // OVERRIDDEN METHODS

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Note: do not cancel the playlist while the status is PlaylistStatus.SAVING

    if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()))
      storage.state=  TaskState.CANCELLED;

    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  // Loads, expands or saves a playlist as per the intent action.

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String intentAction = intent.getAction();

      if ("fast.iraqian.Audio65141.PlaylistManager.action.LOAD".equals(intentAction))
      {
        setStatus(PlaylistStatus.LOADING);

        final String loadFromFile = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
        final long maxPlaylistAgeMilliSecs= intent.getLongExtra("fast.iraqian.PlaylistManager.extra.MAX_AGE_MILLISECS", (24*60*60*1000));
        if ((loadFromFile != null) && (!"".equals(loadFromFile)))
        {
          // Load the new playlist
          final Playlist theNewPlaylist = loadPlaylist(loadFromFile, maxPlaylistAgeMilliSecs);

          // Broadcast if the playlist was successfully loaded from storage
          if (!cancelled && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled()))
          {
            if (theNewPlaylist != null)
            {
              // Broadcast the new playlist to other components
              if (theNewPlaylist != null)
              {
                final Intent playlistLoadedBroadcastIntent = new Intent();
                playlistLoadedBroadcastIntent.setAction("fast.iraqian.Audio65141.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
                // The in-memory playlist is replaced only after a successful, uncancelled load, so
                // a failed load leaves the previous playlist in place.
                currentPlaylist = theNewPlaylist;
                playlistLoadedBroadcastIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", loadFromFile);

				sendBroadcast(playlistLoadedBroadcastIntent);
              }
            }
            else
            {
              // If no playlist was loaded then send a broadcast
              final Intent playlistNotLoadedBroadcastIntent = new Intent();
              playlistNotLoadedBroadcastIntent.setAction("fast.iraqian.Audio65141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
              // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
              // ERROR_LOADING from loadPlaylist. It stays LOADING when load() flagged cancel or
              // error without throwing.
              playlistNotLoadedBroadcastIntent.putExtra("fast.iraqian.PlaylistManager.extra.STATUS", status.name());
              playlistNotLoadedBroadcastIntent.putExtra("fast.iraqian.PlaylistManager.extra.FILENAME", loadFromFile);
		  sendBroadcast(playlistNotLoadedBroadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(loadFromFile, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(loadFromFile, null);
        }
      }
      else if ("fast.iraqian.Audio65141.PlaylistManager.action.EXPAND".equals(intentAction))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist thePlaylistToExpand = null;
        Playlist theExpandedPlaylist = null;

        // Retrieve the current (unexpanded) playlist
        thePlaylistToExpand = currentPlaylist;
        String thePlaylistToExpandId = null;

        if (thePlaylistToExpand != null)
        {
          thePlaylistToExpandId = thePlaylistToExpand.getId();

          // Id of the string-array resource that holds a list of file names to expand the playlist with.
          final int filesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.FILES_RES_ID", 0);
          // Id of the string-array resource that holds a list of track titles to expand the playlist with.
          final int titlesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.TITLES_RES_ID", 0);
          // Id of the string-array resource that holds a list of track descriptions to expand the playlist with.
          final int descriptionsResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          // Id of the string-array resource that holds a list of track types to expand the playlist with.
          final int trackTypesResId = intent.getIntExtra("fast.iraqian.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          // File name to save the expanded playlist to, if set.
          final String saveToFile = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
          // A null file name is not caught here, only an empty one. savePlaylist rejects null
          // later and reports ERROR_SAVING.
          boolean saveAfterExpandingPlaylist = ("".equals(saveToFile) ? false : intent.getBooleanExtra("fast.iraqian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, thePlaylistToExpand.getId());
            return;
          }
          else if (thePlaylistToExpand != null)
          {
            // Expand the current playlist
		
			final Resources theResources = getResources();
			 if (theResources!= null)
			{
            expander = new PlaylistBuilder(thePlaylistToExpand.getId(), thePlaylistToExpand.getName());
            if (expander != null)
            {
              /*
               * Load the files, titles, descriptions and types to expand the current playlist with.
               */

              String[] theFileNames = theResources.getStringArray(filesResId);
              String[] theTrackTitles = theResources.getStringArray(titlesResId);
              String[] theTrackDescriptions = theResources.getStringArray(descriptionsResId);
              String[] theTrackTypes = theResources.getStringArray(trackTypesResId);

              theExpandedPlaylist =
                  expander.setDescription(thePlaylistToExpand.getDescription())
                  .setTracks(thePlaylistToExpand.getTracks())
                  .setCreationTime(thePlaylistToExpand.getCreationTime())
                  .setFlags(thePlaylistToExpand.getFlags())
                  .expand(theFileNames, theTrackTitles, theTrackDescriptions, theTrackTypes)
                  .build();
            }
          }
          }

          // If the expansion was cancelled...
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Broadcast so that other components know the playlist was not expanded
            broadcastError(null, thePlaylistToExpandId);
          }
          else if (theExpandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // Broadcast the expanded playlist to other components
            if (theExpandedPlaylist != null)
            {
              final Intent playlistExpandedBroadcastIntent = new Intent();
              playlistExpandedBroadcastIntent.setAction("fast.iraqian.Audio65141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
              // The expanded playlist replaces the current one before saving, so a failed save
              // still leaves the expanded version in memory.
              currentPlaylist = theExpandedPlaylist;
              playlistExpandedBroadcastIntent.putExtra("fast.iraqian.PlaylistManager.extra.PLAYLIST_ID", theExpandedPlaylist.getId()); 
			  sendBroadcast(playlistExpandedBroadcastIntent);
            }

            // Save the playlist if requested to do so
            if ((saveAfterExpandingPlaylist))
              savePlaylist(theExpandedPlaylist, saveToFile);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // Broadcast so that other components know the playlist was not expanded
            broadcastError(null, thePlaylistToExpandId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("fast.iraqian.Audio65141.PlaylistManager.action.SAVE".equals(intentAction))
      {
        // SAVING is set here as well as inside savePlaylist, so the status reads SAVING even when
        // the input is rejected before the save starts.
        setStatus(PlaylistStatus.SAVING);
        final String saveToFile = intent.getStringExtra("fast.iraqian.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, saveToFile);
      }
      else if ("fast.iraqian.Audio65141.PlaylistManager.action.CANCEL".equals(intentAction))
      {
        // Do nothing since this Intent Action is only handled by onStartCommand
      }
    }
  }

  // Handles the cancel action as soon as it arrives, before queued intents are processed.

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
    // at a time on a worker thread; waiting for the queue would let a running load or expand
    // finish first. The flags set here are read by that worker thread, which is why the fields are
    // volatile.
    if ((intent != null) && "fast.iraqian.Audio65141.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (storage != null)
        storage.state=  TaskState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // stopSelf leads to onDestroy, which cancels the remaining tasks. The cancelled flag stays
      // set for this instance, so intents still in the queue see it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
