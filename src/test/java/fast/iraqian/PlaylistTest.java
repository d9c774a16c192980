/*
 * Tests Playlist and AudioItem directly, with no manager service involved. threeTracks() builds a
 * three-track list from plain arrays, and one test walks next and previous for every play order
 * and repeat mode. Another round-trips an item through a Parcel and a playlist through JSON. The
 * last serves an RSS feed from a local HttpServer and expands a podcast entry into tracks.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist's rules: next and previous, round trips, podcast feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        // The tracks occupy indexes 0 to 2, one per type: a bundled asset, a plain URL and a live
        // stream.
        return new PlaylistBuilder("Audio1/list", "fast.iraqian.Audio1")
                .expand(new String[] {"a.wav", "http://x/b.mp3", "http://x/c"}, new String[] {"A", "B", "C"},
                        new String[] {"a", "b", "c"}, new String[] {"asset", "url", "stream"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowPlayOrderAndRepeatMode() {
        // Every play order is paired with every repeat mode. seen records the visiting order
        // starting from index 0, so shuffled orders can be checked by position.
        for (PlayOrder order : PlayOrder.values()) {
            for (RepeatMode repeat : RepeatMode.values()) {
                Playlist p = threeTracks();
                p.setRepeatMode(repeat);
                p.setCurrentIndex(0);
                p.setPlayOrder(order);
                List<Integer> seen = new ArrayList<Integer>(Arrays.asList(0));
                for (int k = 0; k < 2; k++) {
                    assertTrue(p.moveToNext(AdvanceReason.MANUAL));
                    seen.add(p.getCurrentIndex());
                }
                // Two manual moves must visit all three tracks in some order. Under SEQUENTIAL
                // that order must be exactly 0, 1, 2.
                assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), new HashSet<Integer>(seen));
                if (order == PlayOrder.SEQUENTIAL) {
                    assertEquals(Arrays.asList(0, 1, 2), seen);
                }
                String at = order + "/" + repeat;
                // At the last visited track, a manual next succeeds only when repeat is not OFF.
                // OFF leaves the index at seen[2], while both other modes, ONE_TRACK included,
                // wrap to seen[0].
                assertEquals(at, repeat != RepeatMode.OFF, p.moveToNext(AdvanceReason.MANUAL));
                assertEquals(at, seen.get(repeat == RepeatMode.OFF ? 2 : 0), (Integer) p.getCurrentIndex());
                // From the second visited track, previous reaches seen[0]. A further previous
                // fails under OFF and stays at seen[0]; otherwise it wraps to seen[2].
                p.setCurrentIndex(seen.get(1));
                assertTrue(p.moveToPrevious());
                assertEquals(at, seen.get(0), (Integer) p.getCurrentIndex());
                assertEquals(at, repeat != RepeatMode.OFF, p.moveToPrevious());
                assertEquals(at, seen.get(repeat == RepeatMode.OFF ? 0 : 2), (Integer) p.getCurrentIndex());
                p.setCurrentIndex(seen.get(1));
                // An automatic advance from seen[1] stays put under ONE_TRACK and moves on to
                // seen[2] under the other modes, unlike the manual case.
                assertTrue(p.moveToNext(AdvanceReason.AUTOMATIC));
                assertEquals(at, seen.get(repeat == RepeatMode.ONE_TRACK ? 1 : 2), (Integer) p.getCurrentIndex());
            }
        }
    }

    @Test
    public void itemsSurviveAParcelAndPlaylistsJson() throws Exception {
        AudioItem item = threeTracks().getItem(1);
        // album is set through the field, so the Parcel copy must carry it across for getAlbum to
        // return it.
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound so the read starts where the item was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("Album", copy.getAlbum());
        assertTrue(copy.isCacheable());

        Playlist p = threeTracks();
        p.setPlayOrder(PlayOrder.SHUFFLE);
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // After the JSON round trip the name is the owner class given to the builder, and each
        // track keeps its type: stream at 2, asset at 0.
        Playlist back = Playlist.fromJson(p.toJson());
        assertTrue(back.isSamePlaylist(p));
        assertEquals("fast.iraqian.Audio1", back.getName());
        assertEquals(PlayOrder.SHUFFLE, back.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, back.getRepeatMode());
        assertEquals(3, back.size());
        assertTrue(back.getItem(2).getContentType().isLiveStream());
        assertTrue(back.getItem(0).isAsset());
        assertEquals("b", back.getItem(1).getDescription());
    }

    @Test
    public void podcastEntryBecomesOneTrackPerEnclosure() throws Exception {
        // Port 0 lets the system choose a free port, and the test reads the real port back when
        // building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The feed has three entries, and the middle one has no enclosure.
        server.createContext("/feed.xml", exchange -> {
            byte[] rss = ("<rss><channel><title>Show</title>"
                    + "<item><title>One</title><description>first</description>"
                    + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, rss.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(rss);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist p = new PlaylistBuilder("Audio1/list", "owner")
                    .expand(new String[] {"a.wav", base + "/feed.xml"}, new String[] {"A", "Feed"},
                            new String[] {"a", "feed"}, new String[] {"asset", "podcast"})
                    .build();
            // The three tracks are the asset plus one per enclosure; the entry without an
            // enclosure adds nothing, so the feed's second enclosure lands at index 2.
            assertEquals(3, p.size());
            assertEquals("One", p.getItem(1).getTitle());
            assertEquals("first", p.getItem(1).getDescription());
            assertEquals("http://127.0.0.1/2.mp3", p.getItemUri(2));
            assertTrue(p.getItem(2).isCacheable());
            assertFalse(p.getItem(2).isAsset());

            // "/missing.xml" matches no context the server created, so expanding it must make
            // build() return null.
            assertNull(new PlaylistBuilder("Audio1/list", "owner").expand(new String[] {base + "/missing.xml"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
        } finally {
            // The server is stopped in finally, so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
