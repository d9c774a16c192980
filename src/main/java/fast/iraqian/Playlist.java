package fast.iraqian;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A screen's list of tracks with its id (the asset folder), owner, modes, current track and the
 * player's state. Built by PlaylistBuilder, saved and loaded by PlaylistStorage.
 */
public class Playlist {

    /**
     * The id is also the asset folder. isSamePlaylist compares only this field.
     */
    private final String id;
    private final String name;
    private final PlaylistLoadMode loadMode;
    /**
     * A private copy of the list given to the constructor. getTracks() hands out a read-only view
     * of it.
     */
    private final List<AudioItem> items;
    // the play order as item indexes; the identity until shuffled:
    private int[] order;
    /**
     * -1 means no track is selected. Volatile, so a read on another thread sees the latest
     * selection.
     */
    private volatile int currentIndex = -1;
    private volatile PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private volatile RepeatMode repeatMode = RepeatMode.OFF;
    private volatile PlayerState playerState = PlayerState.Stopped;

    // metadata the playlist managers carry over when they expand a playlist:
    String description;
    String author;
    String category;
    String artwork;
    int version;
    Map<String, String> settings = new HashMap<String, String>();
    List<String> categories = new ArrayList<String>();
    long creationTime;
    int flags;

    /**
     * Starts as the identity order 0..n-1. Only shuffle() replaces it.
     */
    Playlist(final String id, final String name, final PlaylistLoadMode loadMode, final List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.loadMode = loadMode;
        this.items = new ArrayList<AudioItem>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * @param ctx a context for the resources.
     * @param typesResId the track_types array.
     * @param filesResId the track_files array.
     * @return true if a track entry is a podcast feed, which the playlist manager must expand.
     */
    public static boolean isExpandable(final Context ctx, final int typesResId, final int filesResId) {
        String[] types = ctx.getResources().getStringArray(typesResId);
        String[] files = ctx.getResources().getStringArray(filesResId);
        // Stops at the shorter array. A podcast entry with an empty file name doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (ContentType.fromToken(types[i]) == ContentType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called right before a service playlist is compared with the activity's; nothing to prepare. */
    public static void beginCompare() {
    }

    /** @return true if o is this very object. */
    public boolean isSameInstance(final Object o) {
        return this == o;
    }

    /** @return true if other is the same playlist (same id), perhaps another copy of it. */
    public boolean isSamePlaylist(final Playlist other) {
        // TextUtils.equals also treats two null ids as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** @return true if other plays its tracks in the same order as this. */
    public boolean hasSameOrder(final Playlist other) {
        // Compares the stored order arrays. Switching back to SEQUENTIAL doesn't reset them.
        return other != null && Arrays.equals(order, other.order);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int i) {
        return i >= 0 && i < items.size();
    }

    /** @return the item at index i, or null out of range. */
    public AudioItem getItem(final int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** @return the URI (and cache key) of the item at index i, or null out of range. */
    public String getItemUri(final int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.getUri();
    }

    /** @return the tracks, for a copy. */
    public List<AudioItem> getTracks() {
        return Collections.unmodifiableList(items);
    }

    /** @return the index of the same item, or -1. */
    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, not by equals.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with this URI, or -1. */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When a URI repeats, the first matching item wins.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the current track's index, -1 when none is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int i) {
        // Not range-checked. An out-of-range index makes getCurrentItem() return null.
        currentIndex = i;
    }

    public boolean isCurrentIndex(final int i) {
        return i == currentIndex;
    }

    /** @return the current item, or null. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Selects the next track in play order. At the end, repeat mode OFF stays put and the others
     * wrap; a track that ended by itself under ONE_TRACK is played again.
     *
     * @param reason MANUAL for the Next button, AUTOMATIC at the end of a track.
     * @return true if there is a track to play.
     */
    public synchronized boolean moveToNext(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // An automatic advance under ONE_TRACK keeps currentIndex, so the same track plays again.
        // The Next button still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so the first position is chosen.
        int position = positionOf(currentIndex) + 1;
        if (position >= order.length) {
            // Under OFF, false is returned and currentIndex stays on the last track.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Selects the previous track in play order; at the start repeat mode OFF stays put and the others wrap.
     *
     * @return true if there is a track to play.
     */
    public synchronized boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this is -2. OFF then returns false; the other modes go to the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // the place of item index i in play order, -1 for none:
    private int positionOf(final int i) {
        // In SEQUENTIAL the position is the index itself. An invalid index gives -1 in either
        // order.
        if (playOrder == PlayOrder.SEQUENTIAL || !isValidIndex(i)) {
            return isValidIndex(i) ? i : -1;
        }
        // A linear search, since order maps positions to indexes and not the reverse.
        for (int p = 0; p < order.length; p++) {
            if (order[p] == i) {
                return p;
            }
        }
        return -1;
    }

    private int indexAt(final int position) {
        // In SHUFFLE, order maps a position to an item index: with order {2, 0, 1}, position 1
        // plays item 0.
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    /** Makes a new random play order that starts with the current track. */
    public synchronized void shuffle() {
        // Every index except the current one is shuffled, and the current one is then put first.
        // With 4 tracks and current 2, the result is [2, a shuffle of 0, 1 and 3]. With no current
        // track, all indexes are shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        int[] newOrder = new int[rest.size()];
        for (int p = 0; p < newOrder.length; p++) {
            newOrder[p] = rest.get(p);
        }
        order = newOrder;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** Sets the play order; a playlist that turns to SHUFFLE is shuffled. */
    public void setPlayOrder(final PlayOrder playOrder) {
        // Only a change into SHUFFLE reshuffles; setting SHUFFLE again keeps the order. The
        // shuffle runs before the mode changes, so SHUFFLE is never in effect with the previous
        // order.
        if (playOrder == PlayOrder.SHUFFLE && this.playOrder != PlayOrder.SHUFFLE) {
            shuffle();
        }
        this.playOrder = playOrder;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /** @return the player's state for this playlist, Stopped by default. */
    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(final PlayerState playerState) {
        this.playerState = playerState;
    }

    /** @return the id, which is also the folder of the bundled tracks. */
    public String getId() {
        return id;
    }

    /** @return the asset folder of the bundled tracks ("AudioNNNNN/playlist_…"). */
    public String getFolder() {
        return id;
    }

    /** @return the name: the class name of the activity that owns the playlist. */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getArtwork() {
        return artwork;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public List<String> getCategories() {
        return categories;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * putOpt leaves out null values. currentIndex, playerState and the shuffled order are not
     * saved.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject().put("id", id).putOpt("name", name).put("loadMode", loadMode.name())
                .put("playOrder", playOrder.name()).put("repeatMode", repeatMode.name())
                .putOpt("description", description).putOpt("author", author).putOpt("category", category)
                .putOpt("artwork", artwork).put("version", version).put("settings", new JSONObject(settings))
                .put("categories", new JSONArray(categories)).put("creationTime", creationTime)
                .put("flags", flags).put("tracks", tracks);
    }

    static Playlist fromJson(final JSONObject o) throws JSONException {
        // tracks, settings, categories, id, loadMode, playOrder and repeatMode are required: a
        // missing one throws JSONException.
        JSONArray tracks = o.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // optString with a null default keeps a name that putOpt left out as null.
        Playlist p = new Playlist(o.getString("id"), o.optString("name", null),
                PlaylistLoadMode.valueOf(o.getString("loadMode")), items);
        // The saved order isn't restored. A SHUFFLE playlist gets a fresh shuffle here, with no
        // current track, so every track is shuffled.
        p.setPlayOrder(PlayOrder.valueOf(o.getString("playOrder")));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.description = o.optString("description", null);
        p.author = o.optString("author", null);
        p.category = o.optString("category", null);
        p.artwork = o.optString("artwork", null);
        // The opt getters give 0 when a key is missing.
        p.version = o.optInt("version");
        JSONObject settings = o.getJSONObject("settings");
        for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
            String key = keys.next();
            p.settings.put(key, settings.getString(key));
        }
        JSONArray categories = o.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            p.categories.add(categories.getString(i));
        }
        p.creationTime = o.optLong("creationTime");
        p.flags = o.optInt("flags");
        return p;
    }
}
