package fast.iraqian;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: its URI (asset file name, path or URL, also the cache key), title,
 * description, content type and the optional album, artist, year and shoutcast tags.
 * Parcelable, since it travels in intents and saved state.
 */
public final class AudioItem implements Parcelable {

    // the sentinel that matches no real item:
    private static final AudioItem EMPTY = new AudioItem("", "", "", ContentType.URL);

    /**
     * URI, title and type make up a track's identity in isSameAs; the description and the tags do
     * not count.
     */
    private final String uri;
    private final String title;
    private final String description;
    private final ContentType type;
    /**
     * The tags are set after construction by fromJson and the parcel creator, and are null when
     * absent.
     */
    String album;
    String artist;
    String year;
    String shoutcast;

    AudioItem(final String uri, final String title, final String description, final ContentType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return the sentinel item, which is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** @return true if both items are non-null and the same track. */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** @return true if other is the same track (same URI, title and type); false for null or empty(). */
    public boolean isSameAs(final AudioItem other) {
        // EMPTY is tested by reference, so empty() matches nothing. Another item with the same
        // empty strings and URL type still matches its twin.
        return other != null && this != EMPTY && other != EMPTY && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public String getShoutcast() {
        return shoutcast;
    }

    public ContentType getContentType() {
        return type;
    }

    /** @return true for a file bundled under the playlist's asset folder. */
    public boolean isAsset() {
        return type == ContentType.ASSET;
    }

    /** @return true for a remote file the audio cache may download. */
    public boolean isCacheable() {
        return type == ContentType.URL;
    }

    /** @return true if the URI is a public link worth adding to shared text. */
    public boolean showsUri() {
        return type == ContentType.URL || type == ContentType.STREAM;
    }

    JSONObject toJson() throws JSONException {
        // putOpt leaves out null tags, and fromJson reads a missing tag back as null.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).putOpt("album", album).putOpt("artist", artist)
                .putOpt("year", year).putOpt("shoutcast", shoutcast);
    }

    static AudioItem fromJson(final JSONObject o) throws JSONException {
        // A missing uri or type throws JSONException, and an unknown type name makes valueOf
        // throw. A missing title or description becomes "".
        AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                ContentType.valueOf(o.getString("type")));
        item.album = o.optString("album", null);
        item.artist = o.optString("artist", null);
        item.year = o.optString("year", null);
        item.shoutcast = o.optString("shoutcast", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The array order is the parcel format: index 0 uri, 1 title, 2 description, 3 type name,
        // 4 to 7 the tags. createFromParcel reads the same indexes.
        dest.writeStringArray(new String[] {uri, title, description, type.name(), album, artist, year, shoutcast});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            String[] fields = in.createStringArray();
            // The type travels by name, so renaming a ContentType constant breaks items already
            // parcelled.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], ContentType.valueOf(fields[3]));
            item.album = fields[4];
            item.artist = fields[5];
            item.year = fields[6];
            item.shoutcast = fields[7];
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
