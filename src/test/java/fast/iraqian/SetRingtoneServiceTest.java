/*
 * Runs SetRingtoneService synchronously under Robolectric with an intent naming a track, its
 * folder and a ringtone type, then takes the action of the last broadcast the service sent as its
 * outcome. One test sets a bundled asset as default ringtone, notification sound and alarm in
 * turn, and checks that the media store row behind each new default is flagged for its kind and
 * points at a non-empty file. Another expects ERROR for a missing asset. A third serves four bytes
 * from a local HTTP server and expects RINGTONE_SET for a URL track.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a bundled or remote track as ringtone, notification sound and alarm, as the screens ask. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String setRingtone(final String uri, final int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Track", "",
                        uri.contains("://") ? ContentType.URL : ContentType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio64948/playlist_475979_503402_64948")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work on this thread, so its broadcasts are recorded by
        // the time the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts, so broadcasts from earlier calls in the same test are
        // ignored; with no broadcast at all this get throws.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void bundledTrackBecomesEachDefault() {
        // Parallel to types: index i pairs each store flag column with its ringtone kind, for
        // example IS_ALARM with TYPE_ALARM.
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Captured first so assertNotEquals proves the service changed this kind's default,
            // not that it already pointed somewhere.
            final Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, setRingtone("track_1.wav", types[i]));
            final Uri after = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotEquals(before, after);
            // The new default is the store's copy, flagged for its kind.
            final Cursor row = app.getContentResolver().query(after,
                    new String[] {flags[i], MediaStore.MediaColumns.DATA}, null, null, null);
            assertTrue(row.moveToFirst());
            // The flag column for this kind reads 1 on the copied row.
            assertEquals(1, row.getInt(0));
            // DATA holds the copy's file path; a positive length shows the asset bytes were
            // written out.
            assertTrue(new File(row.getString(1)).length() > 0);
            row.close();
        }
    }

    @Test
    public void missingAssetReportsError() {
        assertEquals(SetRingtoneService.ERROR, setRingtone("no_such_track.wav", RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackIsFetchedFromItsUrl() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length 4 matches the four bytes written, so the client reads a complete
            // body.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        server.start();
        try {
            assertEquals(SetRingtoneService.RINGTONE_SET, setRingtone("http://127.0.0.1:"
                    + server.getAddress().getPort() + "/tone.mp3", RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
