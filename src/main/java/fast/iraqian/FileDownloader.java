/*
 * Runs each queued download on the IntentService's single worker thread, while onStartCommand, on
 * the main thread, records cancels in a shared set that the copy loop checks between reads. A
 * CANCEL intent is still queued, but the worker drops any intent that carries an action, so only
 * plain download requests reach the transfer. A download ends with a DOWNLOADED, CANCELLED or
 * ERROR broadcast, and DOWNLOADING is sent first once the response is accepted.
 */
package fast.iraqian;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on a worker thread, sending the ACCEPT_HEADER
 * and refusing answers typed as one of the UNACCEPTABLE_MIME_TYPES. A CANCEL for the uri stops the
 * transfer. A cancelled or failed download leaves no file behind. Results go out as the
 * fast.iraqian.FileDownloader.broadcast.* broadcasts.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "fast.iraqian.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "fast.iraqian.FileDownloader.broadcast.";

    /** Uris whose download was cancelled while it ran; set on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel is recorded here on the main thread, so a running transfer sees it before
            // its next read instead of waiting behind the queue.
            cancelled.add(intent.getStringExtra("fast.iraqian.extra.FROM_URI"));
        }
        // The CANCEL intent is still handed to IntentService and queued; onHandleIntent then
        // ignores it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Download requests carry no action, so this return skips the queued CANCEL intents.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
        String toPath = intent.getStringExtra("fast.iraqian.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("fast.iraqian.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Drops any cancel recorded before this transfer began, so only a cancel that arrives
        // during the copy stops it.
        cancelled.remove(fromUri);
        // Without OVERWRITE, an existing file is reported as downloaded and no request is made.
        if (!intent.getBooleanExtra("fast.iraqian.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("fast.iraqian.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg". A missing header
            // becomes "", which is refused only if the list holds an empty string.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra("fast.iraqian.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            boolean stopped;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check runs before each read, and remove() consumes the flag, so one
                // CANCEL stops one transfer. When the stream simply ends, stopped stays false.
                while (!(stopped = cancelled.remove(fromUri)) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // The streams are already closed by try-with-resources here, so the partial file can
            // be deleted.
            if (stopped) file.delete();
            broadcast(stopped ? "CANCELLED" : "DOWNLOADED", fromUri, toPath, autoplay, null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the file at toPath, including one that was already there when
            // OVERWRITE was set.
            file.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(final String result, final String fromUri, final String toPath,
                           final boolean autoplay, final String errorMessage) {
        // The action is the prefix plus the result, so "ERROR" gives
        // fast.iraqian.FileDownloader.broadcast.ERROR. The extras echo the request so receivers
        // can match it.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FROM_URI", fromUri);
        broadcast.putExtra("fast.iraqian.extra.TO_PATH", toPath);
        broadcast.putExtra("fast.iraqian.extra.AUTOPLAY", autoplay);
        if (errorMessage != null) broadcast.putExtra("fast.iraqian.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }
}
