/*
 * Runs AudioCacheService, and the FileDownloader, AudioCacheSaver and AudioCacheLoader services it
 * asks to start, against a local HTTP server. The server answers any path with four bytes, typed
 * as HTML for .html paths and as MPEG audio otherwise, and keeps streaming under /slow until the
 * test ends. Robolectric only records requested service starts, so start() takes the next recorded
 * intent, checks its class and runs it by hand. Results come from the cache's status methods and
 * from its broadcast names, with await polling and idling the main looper until background work
 * lands.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Volatile because the server's handler threads read it while the test thread clears it in
     * stop().
     */
    private volatile boolean serving = true;

    @Before
    public void serve() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 4 fixes the body to the bytes written once; 0 makes the server use
            // chunked encoding, so a /slow body can go on while serving stays true.
            exchange.sendResponseHeaders(200, slow ? 0 : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                // Other paths leave after one pass; /slow writes four bytes every 20 ms until
                // serving is cleared or a write fails because the client disconnected.
                do {
                    out.write(new byte[] {1, 2, 3, 4});
                    out.flush();
                    if (slow) Thread.sleep(20);
                } while (slow && serving);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Clearing serving first ends any /slow loop still writing; the server then stops with no
        // grace delay.
        serving = false;
        server.stop(0);
    }

    @Test
    public void downloadsThenFindsItInTheCache() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "a.mp3";
        download(cache, uri);
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        // Four bytes, the size the server sends.
        assertEquals(4, new File(cache.getPath(uri)).length());
        // broadcasts() sees every broadcast since the test began, so the two results can be
        // ordered by index.
        assertTrue(broadcasts().indexOf("DOWNLOADING") < broadcasts().indexOf("DOWNLOADED"));

        // A second DOWNLOAD of a cached uri needs no downloader: the service answers at once with
        // READY and ALREADY_IN_CACHE.
        command(cache, "DOWNLOAD", uri);
        assertEquals(CacheState.READY, cache.getStatus(uri));
        assertTrue(cache.getItem(uri).isCached());
        assertTrue(broadcasts().contains("ALREADY_IN_CACHE"));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "page.html";
        download(cache, uri);
        // The .html path comes back as text/html, which ends in ERROR with no file left behind.
        await(() -> cache.getStatus(uri) == CacheState.ERROR);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(broadcasts().contains("ERROR"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A /slow body never ends by itself, so the download is surely still running when
        // cancelled.
        String uri = base + "slow.mp3";
        FileDownloader downloader = download(cache, uri);
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        // The intent recorded after cancelDownload goes to the downloader already running, with
        // start id 2, so the cancel reaches the download in progress.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "a.mp3";
        download(cache, uri);
        await(() -> cache.isCached(uri));
        // DELETED is awaited before the file and cache checks.
        command(cache, "DELETE", uri);
        await(() -> broadcasts().contains("DELETED"));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "a.mp3";
        download(first, uri);
        await(() -> first.isCached(uri));
        // SAVE_CACHE only requests an AudioCacheSaver start; start() runs it and SAVED is awaited.
        first.onStartCommand(new Intent("fast.iraqian.AudioCache.action.SAVE_CACHE")
                .putExtra("fast.iraqian.extra.FILENAME", "test_cache.dat"), 0, 2);
        start(AudioCacheSaver.class);
        await(() -> broadcasts().contains("SAVED"));

        // A fresh service reads the same file name back through AudioCacheLoader; the matching
        // path and DOWNLOADED status show the entry survived the round trip.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(new Intent("fast.iraqian.AudioCache.action.LOAD_CACHE")
                .putExtra("fast.iraqian.extra.FILENAME", "test_cache.dat"), 0, 1);
        start(AudioCacheLoader.class);
        await(() -> second.isCached(uri));
        assertEquals(first.getPath(uri), second.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, second.getStatus(uri));
    }

    /**
     * Returns the downloader so a test can send it further intents, as the cancel test does.
     */
    private FileDownloader download(final AudioCacheService cache, final String uri) {
        command(cache, "DOWNLOAD", uri);
        return start(FileDownloader.class);
    }

    /**
     * Each command carries the uri as FROM_URI and uses start id 1.
     */
    private void command(final AudioCacheService cache, final String action, final String uri) {
        cache.onStartCommand(new Intent("fast.iraqian.AudioCache.action." + action)
                .putExtra("fast.iraqian.extra.FROM_URI", uri), 0, 1);
    }

    /** Starts the service the app last asked for, as the system would. */
    private <T extends Service> T start(final Class<T> type) {
        // getNextStartedService removes the intent from the recorded starts, so each request is
        // run once, and the test fails if it names another class.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), request.getComponent().getClassName());
        // Built with the requested intent, then created and given one start command with id 1.
        return Robolectric.buildService(type, request).create().startCommand(0, 1).get();
    }

    /** The results the cache service announced, in order. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only the cache's own broadcasts count, each cut to the part after the prefix, such
            // as DOWNLOADED.
            if (i.getAction().startsWith("fast.iraqian.AudioCache.broadcast.")) {
                names.add(i.getAction().substring("fast.iraqian.AudioCache.broadcast.".length()));
            }
        }
        return names;
    }

    private void await(final Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 5000 ms; an unmet check fails the test once time has run
        // out.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what background work posted to the main thread, which the condition may
            // depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
