/*
 * Reads track tags (title, artist, album, year, duration and genre) in the background and delivers
 * them as a MediaMetadata to a listener on the UI thread. extractMetadata does the work and can
 * also be called directly; it accepts a path, a URL or an asset descriptor. Cancelling drops the
 * listener, so a late result is discarded.
 */
package fast.iraqian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

public final class AudioMetadataTask extends AsyncTask implements InfoTask {

    /**
     * onCancelled clears this field, and while it is null no result is delivered.
     */
    private MetadataListener listener;

    public AudioMetadataTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final Object[] objects) {
        // Only the first argument given to execute is used as the source.
        return extractMetadata(objects);
    }

    @Override
    protected void onPostExecute(final Object obj) {
        final MediaMetadata metadata = (MediaMetadata) obj;
        // The result is dropped if the task was cancelled or has no listener.
        if (isCancelled() || listener == null) return;
        listener.onMetadataLoaded(metadata);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    /** Reads an AssetFileDescriptor, or (for FileTrackTask) a file path or URL. */
    static MediaMetadata extractMetadata(final Object... sources) {
        // A null first source skips the retriever and yields empty metadata. An empty array
        // throws, because sources[0] is read without a length check.
        if (sources[0] != null) {
            final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                if (sources[0] instanceof String) {
                    final String uri = (String) sources[0];
                    if (uri.contains("://")) {
                        metadataRetriever.setDataSource(uri, new HashMap<String, String>());
                    } else {
                        metadataRetriever.setDataSource(uri);
                    }
                } else {
                    // Any source that is not a String must be an AssetFileDescriptor; its offset
                    // and length limit reading to that asset's slice of the file.
                    final AssetFileDescriptor afd = (AssetFileDescriptor) sources[0];
                    metadataRetriever.setDataSource(
                            afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                return new MediaMetadataBuilder()
                        .setName(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (final IllegalArgumentException e) {
                // Both catches only log, then control passes through finally to the empty result
                // below. IllegalArgumentException is itself a RuntimeException, so the first catch
                // only separates the two cases.
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Released on both success and failure paths, after the builder has already read
                // every value. (The SDK compiled against declares an IOException here.)
                try {
                    metadataRetriever.release();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the source was null or when reading threw.
        return MediaMetadata.empty();
    }

}
