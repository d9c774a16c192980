package fast.iraqian;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a Playlist: on a screen from its four track arrays, in a playlist manager by expanding
 * them (each podcast feed becomes one track per RSS item with an enclosure). Also a task the
 * manager can cancel from another thread while expand() runs.
 */
public class PlaylistBuilder {

    /**
     * Volatile, so a cancel() from the manager's thread is seen by the loops in expand() and
     * addFeed().
     */
    private volatile TaskState state = TaskState.PENDING;
    private String folder;
    private String ownerClass;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Tracks from several setTracks or expand calls add up, in call order.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * One unreadable feed makes build() return null, even though the remaining entries are still
     * processed.
     */
    private boolean failed;
    private String description;
    private String author;
    private String category;
    private String artwork;
    private int version;
    private Map<String, String> settings = new HashMap<String, String>();
    private List<String> categories = new ArrayList<String>();
    private long creationTime;
    private int flags;

    /** A screen's builder. */
    public PlaylistBuilder(final Context ctx) {
    }

    /**
     * A manager's builder for a copy of a playlist.
     *
     * @param id the playlist's id (its folder).
     * @param name the playlist's name (its owner class).
     */
    public PlaylistBuilder(final String id, final String name) {
        // The id becomes the folder and the name becomes the owner class, as in Playlist.
        folder = id;
        ownerClass = name;
    }

    public PlaylistBuilder setFolder(final String folder) {
        this.folder = folder;
        return this;
    }

    /** Adds one track per entry of the four parallel string arrays. */
    public PlaylistBuilder setTracks(final Context ctx, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int typesResId) {
        Resources r = ctx.getResources();
        // The arrays are passed in expand's order: files, titles, descriptions, types. Each of the
        // other three needs at least as many entries as files.
        return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
    }

    /** Copies the tracks of another playlist. */
    public PlaylistBuilder setTracks(final List<AudioItem> tracks) {
        this.tracks.addAll(tracks);
        return this;
    }

    public PlaylistBuilder setLoadMode(final PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlayOrder(final PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    public PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** @param ownerClass the class name of the owning activity, kept as the playlist's name. */
    public PlaylistBuilder setOwnerClass(final String ownerClass) {
        this.ownerClass = ownerClass;
        return this;
    }

    public PlaylistBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setAuthor(final String author) {
        this.author = author;
        return this;
    }

    public PlaylistBuilder setCategory(final String category) {
        this.category = category;
        return this;
    }

    public PlaylistBuilder setArtwork(final String artwork) {
        this.artwork = artwork;
        return this;
    }

    public PlaylistBuilder setVersion(final int version) {
        this.version = version;
        return this;
    }

    public PlaylistBuilder setSettings(final Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public PlaylistBuilder setCategories(final List<String> categories) {
        this.categories = categories;
        return this;
    }

    public PlaylistBuilder setCreationTime(final long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public PlaylistBuilder setFlags(final int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Adds the entries of the four parallel arrays: one track per asset, url or stream entry,
     * and for a podcast entry one track per item of the feed it names. A feed that cannot be
     * read makes build() fail.
     */
    public PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions,
            final String[] trackTypes) {
        // Only a fresh builder moves to RUNNING. A cancelled one stays cancelled, and the loop
        // below doesn't run.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // Checked before each entry, so a cancel stops between entries. The tracks added so far
        // stay, but build() returns null.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            ContentType type = ContentType.fromToken(trackTypes[i]);
            if (type != ContentType.PODCAST) {
                // Asset, url and stream entries become one track each, keeping their own type.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            } else {
                try {
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }
        return this;
    }

    // fetches an RSS feed and adds a track for each item with an enclosure:
    private void addFeed(final String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            String title = "";
            String description = "";
            String enclosure = null;
            boolean inItem = false;
            // Checked at every event, so a cancel also stops in the middle of a feed.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                    event = parser.next()) {
                // getName() is null for text events. The literal is compared first, so this needs
                // no null check.
                String tag = parser.getName();
                // Each item starts clean, so one item's title or enclosure doesn't carry over to
                // the next.
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    title = "";
                    description = "";
                    enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    // nextText() moves to the end tag of the title, so the loop's next() continues
                    // after it. The channel's own title and description are skipped because inItem
                    // is false there.
                    title = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    description = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                    // Only the url attribute is kept. With several enclosures the last one wins;
                    // one without a url leaves null.
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // Items without an enclosure URL are dropped.
                    if (enclosure != null) {
                        // Feed items become URL tracks that play the enclosure address.
                        tracks.add(new AudioItem(enclosure, title, description, ContentType.URL));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** @return the playlist, or null if it was cancelled or a feed could not be read. */
    public Playlist build() {
        // A cancelled or failed builder builds nothing, and its state is left as it is.
        if (isCancelled() || failed) {
            return null;
        }
        // Playlist copies the list, so later additions to this builder don't reach the built
        // playlist.
        Playlist p = new Playlist(folder, ownerClass, loadMode, tracks);
        // SHUFFLE is shuffled here with no current track, so every track is shuffled.
        p.setPlayOrder(playOrder);
        p.setRepeatMode(repeatMode);
        p.description = description;
        p.author = author;
        p.category = category;
        p.artwork = artwork;
        p.version = version;
        // The settings map and categories list are shared with this builder, not copied.
        p.settings = settings;
        p.categories = categories;
        p.creationTime = creationTime;
        p.flags = flags;
        // FINISHED is set only after a successful build.
        state = TaskState.FINISHED;
        return p;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public void cancel() {
        // Overwrites any state, including FINISHED.
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }
}
