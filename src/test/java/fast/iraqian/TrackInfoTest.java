/*
 * Runs three background lookups and records their callbacks in one list in arrival order:
 * AudioMetadataTask on an asset descriptor, FileTrackTask on a path, and MetadataFetchTask on a
 * stream URL. Tag tests seed Robolectric's metadata retriever shadow for the source the task
 * opens. Stream tests serve, or deliberately fail to serve, a status page from a local HTTP
 * server.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info lookups: tags of a file, and a live stream's SHOUTcast status page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Shared by both callbacks; JUnit makes a new instance for each test, so index 0 is always the
     * current test's first result.
     */
    private final List<Object> results = new ArrayList<Object>();

    private final ItemErrorCallback streamCallback = new ItemErrorCallback() {
        @Override
        public void onInfoLoaded(final TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(final String streamUri, final int code) {
            // An error is stored as "uri code" so a single assertEquals checks both values.
            results.add(streamUri + " " + code);
        }
    };

    private final MetadataListener tagListener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(final MediaMetadata metadata) {
            results.add(metadata);
        }
    };

    /**
     * Waits up to ten seconds for the background work, which throws on timeout, then idles the
     * main looper. That runs the callbacks posted to the main thread, so results is filled before
     * any assertion reads it.
     */
    private void finish(final AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackTagsThroughAudioMetadataTask() throws Exception {
        final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio64948/playlist_475979_503402_64948/track_1.wav");
        // The shadow keys seeded metadata by data source, so it is built from the same descriptor,
        // offset and length the task receives.
        final DataSource source = DataSource.toDataSource(
                afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // No artist tag: the album artist stands in.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
        finish(new AudioMetadataTask(tagListener).execute(afd));
        final MediaMetadata metadata = (MediaMetadata) results.get(0);
        assertEquals("Band Album 2012",
                metadata.getArtist() + " " + metadata.getAlbum() + " " + metadata.getYear());
    }

    @Test
    public void fileTagsThroughFileTrackTask() throws Exception {
        final String path = "/sdcard/Music/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
        // Metadata here is keyed by the path string the task is given.
        finish(new FileTrackTask(tagListener).execute(path));
        final MediaMetadata metadata = (MediaMetadata) results.get(0);
        assertEquals("Artist Album 2012",
                metadata.getArtist() + " " + metadata.getAlbum() + " " + metadata.getYear());
    }

    @Test
    public void statusPageParsedIntoTrackMetadata() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers, while the task is given /;stream.mp3, so a result shows the task
        // requested the status page on the stream's host. The body's fields map in order to
        // current listeners 12, status 1, peak 40, max 100, unique 9 and bitrate 128. The rest,
        // "Band - Song, live", stays whole as the title, comma included.
        server.createContext("/7.html", exchange -> {
            final byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Band - Song, live</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            finish(new MetadataFetchTask(streamCallback)
                    .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"));
        } finally {
            server.stop(0);
        }
        // A successful fetch yields exactly one callback: no error and no extra metadata.
        assertEquals(1, results.size());
        final TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("12 1 40 100 9 128 Band - Song, live", metadata.getCurrentListeners() + " "
                + metadata.getStreamStatus() + " " + metadata.getPeakListeners() + " "
                + metadata.getMaxListeners() + " " + metadata.getUniqueListeners() + " "
                + metadata.getBitrate() + " " + metadata.getSongTitle());
    }

    @Test
    public void unreachableStreamReportedThenDialogReleased() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // create binds the port at once, so it can be read before start; starting and then
        // stopping leaves that port with no listener.
        final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.start();
        server.stop(0);
        finish(new MetadataFetchTask(streamCallback).execute(uri));
        // The failure arrives first as an error with code -2, then as a second callback carrying
        // the very instance TrackMetadata.empty() returns.
        assertEquals(uri + " -2", results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
    }
}
