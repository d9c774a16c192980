package fast.iraqian;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves a playlist as JSON in an app-private file, stamped with the time of saving, and loads it
 * back in two steps: load() reads the file and its stamp, readPlaylist() rebuilds the playlist.
 * The state may be set to CANCELLED from another thread.
 */
public class PlaylistStorage {

    /** The task's state; a manager sets it to CANCELLED. */
    public volatile TaskState state = TaskState.PENDING;

    /** The time the loaded file was saved, in ms since the epoch. */
    public long timestamp;

    /**
     * Null for a loading task. Only save() uses it.
     */
    private final Playlist playlist;
    /**
     * Set by load() and read by readPlaylist().
     */
    private JSONObject body;

    /** A storage task that loads. */
    public PlaylistStorage() {
        this(null);
    }

    /** A storage task that saves p. */
    public PlaylistStorage(final Playlist p) {
        playlist = p;
    }

    /**
     * Reads the file and its save time.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     * @throws IOException when it cannot be read or is not a saved playlist.
     */
    public void load(final Context ctx, final String filename) throws IOException {
        // A task cancelled before load() keeps CANCELLED.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        try (InputStream in = ctx.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read() returns -1 at the end of the file. A cancel stops reading between chunks, and
            // what was read is still parsed; a JSONException then sets FAILED over CANCELLED.
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
                bytes.write(buffer, 0, n);
            }
            JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // A missing timestamp or playlist key is a JSONException, reported as IOException with
            // state FAILED.
            timestamp = file.getLong("timestamp");
            body = file.getJSONObject("playlist");
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // Only a run that wasn't cancelled ends as FINISHED.
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    /** @return the playlist read by load(). */
    public Playlist readPlaylist(final Context ctx) throws IOException {
        // Needs a successful load() first, because body is null until then.
        try {
            return Playlist.fromJson(body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes the playlist, stamped with the current time. */
    public void save(final Context ctx, final String filename) throws IOException {
        // Always moves to RUNNING, even from CANCELLED.
        state = TaskState.RUNNING;
        try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // The file holds {"timestamp": ms, "playlist": {...}}, the shape load() expects.
            JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("playlist", playlist.toJson());
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        state = TaskState.FINISHED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }
}
