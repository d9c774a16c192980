package fast.iraqian;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service. The screens bind to it, hand it their playlist with setPlaylist and
 * commitPlaylist, start it with the play, pause, stop, next and previous intents and follow it
 * through its broadcasts. It plays the playlist's current track with a MediaPlayer: a bundled
 * track from the playlist's asset folder, a remote file or a live stream by its URL. The fields
 * the screens' background tasks read are volatile. It stops itself once stopped with no client
 * bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast names are appended to these prefixes, e.g. "fast.iraqian.broadcast.STATE_CHANGED".
     */
    private static final String ACTION = "fast.iraqian.audio.action.";
    private static final String BROADCAST = "fast.iraqian.broadcast.";
    private static final String EXTRA = "fast.iraqian.extra.";

    private volatile Playlist playlist;
    // the playlist the player last followed, so that one another replaces no longer shows its state:
    private Playlist committed;
    private volatile AudioItem currentItem;
    // the playlist the current track was started from: the same row of another screen's list is another track
    private Playlist currentList;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    private boolean bound;
    private MediaPlayer player;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** @param playlist the playlist to play; getPlaylist returns this very instance. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /** @return the playlist handed in last, or null when none was. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Makes the playlist just set the one the player follows: it shows the player's state from now on. */
    public void commitPlaylist() {
        // The volatile field is read once, so both steps below use the same playlist.
        final Playlist list = playlist;
        // The playlist being replaced is shown as Stopped so it stops mirroring the player.
        if (committed != null && committed != list) {
            committed.setPlayerState(PlayerState.Stopped);
        }
        committed = list;
        if (list != null) {
            list.setPlayerState(state);
        }
    }

    /**
     * @param autoResume whether a screen may let playback resume by itself; off before an explicit
     *     command. This service never resumes on its own, so nothing is kept.
     */
    public void setAutoResume(final boolean autoResume) {
    }

    /** @param repeatMode the repeat mode of the playlist, which the end of a track follows. */
    public void setRepeatMode(final RepeatMode repeatMode) {
        final Playlist list = playlist;
        if (list != null) {
            list.setRepeatMode(repeatMode);
        }
    }

    public RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        return list != null ? list.getRepeatMode() : RepeatMode.OFF;
    }

    public PlayOrder getPlayOrder() {
        final Playlist list = playlist;
        return list != null ? list.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    /** @return the player's state, never null. */
    public PlayerState getState() {
        return state;
    }

    /** @return true when stopped: nothing is playing, preparing or paused. */
    public boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** @return true when the current track plays from the network rather than from the assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** @return true when a prepared track is playing or paused. */
    public boolean hasCurrentTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** @return the current track, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the duration of the current track in ms, -1 when unknown. */
    public int getDuration() {
        // Only in Playing or Paused has onPrepared run on this player. In Preparing or Stopped, -1
        // is returned instead of asking it.
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /** @return the position in the current track in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** @param position the position to play from, in ms. */
    public void seekTo(final int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            final Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /** @return the current track's title (its URI without one), or the "no track" text when stopped. */
    public String getNowPlayingText() {
        // nowPlayingText keeps the last title after a stop, so the state decides which text is
        // shown.
        return state == PlayerState.Stopped ? getString(R.string.no_track) : nowPlayingText;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // bound keeps stopIfIdle from stopping the service while a screen is attached.
        bound = true;
        return new ServiceBinder(this);
    }

    @Override
    public void onRebind(final Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        bound = false;
        stopIfIdle();
        // Returning true makes later binds call onRebind, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or unknown action runs no command, but stopIfIdle below still runs.
        final String action = intent != null ? intent.getAction() : null;
        final Playlist list = playlist;
        if (getPlayAction().equals(action)) {
            // The player type is kept and sent with every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            if (list != null) {
                final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
                // An index outside the playlist falls back to the first track.
                list.setCurrentIndex(list.isValidIndex(index) ? index : 0);
                play(list.getCurrentItem());
            }
        } else if (getPauseAction().equals(action)) {
            // A pause only acts while Playing. In Preparing, Paused or Stopped it is ignored.
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Next and previous always restart from the beginning. When the playlist cannot move,
            // playback is left as it is.
            if (list != null && list.moveToNext(AdvanceReason.MANUAL)) {
                start(list.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            if (list != null && list.moveToPrevious()) {
                start(list.getCurrentItem());
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            final AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
            // Resumes only when paused on this very track; otherwise the command is dropped.
            if (isPaused() && AudioItem.isSame(currentItem, item)) {
                play(item);
            }
        }
        // Every command ends here so that a stopped, unbound service goes away.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    // plays the item: a paused current track resumes, a playing or preparing one goes on, any other starts
    private void play(final AudioItem item) {
        // The same item counts as current only if it came from the same playlist; the same row of
        // another screen's list is another track.
        final boolean current = AudioItem.isSame(currentItem, item) && currentList != null
                && currentList.isSamePlaylist(playlist);
        if (isPaused() && current) {
            player.start();
            setState(PlayerState.Playing);
        } else if (isIdle() || !current) {
            start(item);
        }
    }

    // starts the item from its beginning: Preparing, then Playing once the player is prepared
    private void start(final AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists. A null item
        // therefore still stops playback.
        release();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        currentList = playlist;
        streaming = !item.isAsset();
        // A null or empty title falls back to the URI.
        nowPlayingText = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is announced before the new text and TRACK_CHANGED, and before any data source
        // is set.
        setState(PlayerState.Preparing);
        final Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(text);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder, a slash and the URI, e.g. folder "music"
                // and URI "a.mp3" give "music/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                player.setDataSource(item.getUri());
            }
            // The result comes later, through onPrepared or onError.
            player.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track the playlist moves on by its play order and repeat mode, or playback stops. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        final Playlist list = playlist;
        // AUTOMATIC lets the playlist apply its repeat mode and play order at the end of a track.
        if (list != null && list.moveToNext(AdvanceReason.AUTOMATIC)) {
            start(list.getCurrentItem());
        } else {
            stop();
        }
        stopIfIdle();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        stopIfIdle();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // stops playback and tells the screens why
    private void fail() {
        stop();
        final Intent intent = broadcast("ERROR");
        // nowPlayingText still holds the failed track's title, because stop() does not clear it.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
        sendBroadcast(intent);
    }

    private void stop() {
        release();
        // currentItem is null exactly while stopped. nowPlayingText is kept.
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stopIfIdle() {
        if (isIdle() && !bound) {
            stopSelf();
        }
    }

    private void setState(final PlayerState newState) {
        // The field is set before the playlist and the broadcast, so anyone reacting to them reads
        // the new state.
        state = newState;
        final Playlist list = playlist;
        if (list != null) {
            list.setPlayerState(newState);
        }
        final Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private static Intent broadcast(final String name) {
        final Intent intent = new Intent(BROADCAST + name);
        // Every broadcast carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
