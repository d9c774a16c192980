/*
 * Holds per-uri cache entries (path, status, progress, downloaded flag) in a HashMap guarded by
 * the object's monitor. Setters create entries on demand through entry(), while getters fall back
 * to CacheItem.empty() and never add one. The byte form is cacheDir, the entry count and each
 * entry's fields written with DataOutputStream, which fromBytes reads back in the same order. The
 * Parcel form wraps those bytes.
 */
package fast.iraqian;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store: uri to CacheItem, safe to use from several threads. setStatus, setProgress and
 * setPath add a missing entry. It travels as a Parcelable and is kept in a file in the same form
 * (toBytes/fromBytes); its listener travels with neither.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** The shared empty map; never changed, a service replaces it by a map of its own. */
    static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    /**
     * Rebuilds the map from the bytes writeToParcel wrote; malformed bytes surface as an unchecked
     * IllegalStateException.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                return fromBytes(in.createByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Guarded by this; outside the synchronized methods, only fromBytes touches it, on a map no
     * other thread can see yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * fromBytes overwrites this with the stored directory, so a loaded map keeps the path it was
     * saved with.
     */
    private String cacheDir;
    private CacheListener listener;

    /** The app's external cache directory, named without a Context: a service makes its map before it has one. */
    public AudioCacheMap() {
        cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/fast.iraqian/cache").getPath();
    }

    /**
     * Callers hold the lock. It returns the existing item or stores a new one, so repeated setters
     * on one uri share a single entry.
     */
    private CacheItem entry(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Unknown uris get CacheItem.empty() without being stored, so read calls such as isCached and
     * getStatus never grow the map.
     */
    @Override public synchronized CacheItem getItem(final String uri) { return isTracked(uri) ? items.get(uri) : CacheItem.empty(); }
    @Override public synchronized boolean isCached(final String uri) { return getItem(uri).isCached(); }
    @Override public synchronized boolean isTracked(final String uri) { return items.containsKey(uri); }
    @Override public synchronized CacheState getStatus(final String uri) { return getItem(uri).getStatus(); }
    @Override public synchronized void setProgress(final String uri, final int progress) { entry(uri).progress = progress; }
    @Override public synchronized void setPath(final String uri, final String path) { entry(uri).path = path; }
    @Override public synchronized String getPath(final String uri) { return getItem(uri).path; }
    /**
     * Only the last name of the stored path is returned: a path ending in /cache/1a_song.mp3 gives
     * 1a_song.mp3, and an untracked uri gives "".
     */
    @Override public synchronized String getFileName(final String uri) { return isTracked(uri) ? new File(getPath(uri)).getName() : ""; }
    @Override public synchronized String getCacheDirPath() { return cacheDir; }
    @Override public synchronized void setListener(final CacheListener listener) { this.listener = listener; }
    @Override public synchronized void setDownloadFlag(final String uri, final boolean flag) { entry(uri).cached = flag; }

    /**
     * The status and listener are read under the lock, but the callback runs after the lock is
     * released.
     */
    @Override
    public void setStatus(final String uri, final CacheState status) {
        CacheListener statusListener;
        synchronized (this) {
            entry(uri).status = status;
            statusListener = listener;
        }
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    @Override
    public void setProgressStatus(final String uri, final int progress, final CacheState status) {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** A file in the cache directory named after the uri's hash and its last path segment. */
    @Override
    public synchronized String generatePath(final String uri) {
        // For a uri ending in /a/song.mp3 the result is cacheDir/<hex of uri.hashCode()>_song.mp3.
        // A uri with no path segment gives just the hex and the underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + "_" + (name == null ? "" : name)).getPath();
    }

    /**
     * The fields are written in a fixed order that fromBytes must mirror. writeUTF needs non-null
     * path and status values and rejects strings longer than 65535 encoded bytes.
     */
    synchronized byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(cacheDir);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Needs no lock, since the map stays local until returned. A repeated uri overwrites the
     * earlier entry's fields. An unknown status name throws IllegalArgumentException, and
     * truncated data throws EOFException.
     */
    static AudioCacheMap fromBytes(final byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDir = in.readUTF();
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.cached = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeToParcel cannot throw IOException, so a failure of toBytes is rethrown unchecked.
        try {
            dest.writeByteArray(toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
