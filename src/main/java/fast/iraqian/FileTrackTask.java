package fast.iraqian;

import android.os.AsyncTask;

/**
 * Reads the tags of a track that is not bundled (a file path or a URL) in the background, as
 * AudioMetadataTask does for bundled ones; a track that can't be read gives MediaMetadata.empty().
 */
public final class FileTrackTask extends AsyncTask<String, Void, MediaMetadata> implements InfoTask {

    private final MetadataListener listener;

    public FileTrackTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(final String... uris) {
        return AudioMetadataTask.extractMetadata((Object[]) uris);
    }

    @Override
    protected void onPostExecute(final MediaMetadata metadata) {
        // Runs on the main thread and is not called for a cancelled task, so a cancelled lookup
        // never reaches the listener.
        listener.onMetadataLoaded(metadata);
    }
}
