package fast.iraqian;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AudioMetadataTask extends AsyncTask implements MetadataSource {

    private MetadataListener listener;

    public AudioMetadataTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final Object[] objects) {
        // Only the first descriptor passed is read; any others are ignored.
        return extractMetadata((AssetFileDescriptor[]) objects);
    }

    @Override
    protected void onPostExecute(final Object obj) {
        final MediaMetadata metadata = (MediaMetadata) obj;
        // A cancelled task or cleared listener gets no callback, even if extraction finished.
        if (isCancelled() || listener == null) return;
        listener.onMetadataExtracted(metadata);
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener also guards a result that arrives after cancellation.
        listener = null;
    }

    private static MediaMetadata extractMetadata(final AssetFileDescriptor... assetFiles) {
        final MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        // A null first descriptor, or any runtime failure while reading, yields the empty metadata
        // instead of an exception.
        if (assetFiles[0] != null) {
            try {
                final AssetFileDescriptor afd = assetFiles[0];
                // Offset and length limit reading to this asset's slice of the shared file.
                metadataRetriever.setDataSource(
                        afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to album artist when the artist tag is absent.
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
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Released on both success and failure paths, after the builder has already read
                // every value.
                metadataRetriever.release();
            }
        }
        return MediaMetadata.empty();
    }

}
