package fast.iraqian;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's server) in the background:
 * its body holds one line "current,status,peak,max,unique,bitrate,song title".
 * Error codes: -1 no status page, -2 I/O failure (transient), -3 a body that can't be parsed.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements InfoTask {

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ItemErrorCallback callback;
    private String streamUri;
    private int errorCode;

    public MetadataFetchTask(final ItemErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        // Kept so onPostExecute can report an error against this stream.
        streamUri = uris[0];
        try {
            final HttpURLConnection connection
                    = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // SHOUTcast servers give the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                // A response other than 200 leaves the page empty. The body match then fails, and
                // the result is -1.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    SetRingtoneService.copy(connection.getInputStream(), page);
                }
                final Matcher body = BODY.matcher(page.toString("UTF-8"));
                if (!body.find()) {
                    errorCode = -1;
                    return null;
                }
                // The song title is last and may itself hold commas.
                final String[] fields = body.group(1).trim().split(",", 7);
                // Only the six numbers are parsed. fields[6] keeps the song title as sent,
                // untrimmed.
                final int[] values = new int[6];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.parseInt(fields[i].trim());
                }
                return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5],
                        fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (final IOException e) {
            errorCode = -2;
        } catch (final RuntimeException e) {
            // A short line or a field that isn't a number.
            errorCode = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (metadata != null) {
            callback.onInfoLoaded(metadata);
            return;
        }
        // On failure the callback gets the error first and then an empty TrackMetadata, so
        // onInfoLoaded is called on both paths.
        callback.onError(streamUri, errorCode);
        callback.onInfoLoaded(TrackMetadata.empty());
    }
}
