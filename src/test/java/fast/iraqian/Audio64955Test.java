/*
 * Checks the Audio64955 screen under Robolectric with its two-track bundled playlist and an
 * AudioService the screen can bind to. For one test it also uses a local HTTP server that answers
 * a live stream's status page. Setup registers the assets, exposes the service, launches the
 * activity and drains the main looper before any test acts. Tests cover playback controls, shuffle
 * and repeat across a restart, track info for bundled and live entries, the ringtone, notification
 * and alarm entries with their refusals, and sharing.
 */
package fast.iraqian;

import static fast.iraqian.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio64955 opened from the launcher, with the player service bound as the platform would. */
@RunWith(RobolectricTestRunner.class)
public class Audio64955Test {

    private AudioService service;
    private ActivityController<Audio64955> controller;
    private Audio64955 screen;

    @Before
    public void open() throws Exception {
        // Each track lasts 10000 ms, shown as 0:10.
        registerAssets("Audio64955/playlist_475979_503402_64955", 10000);
        service = bindable(AudioService.class);
        controller = launch(Audio64955.class);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowTapPlaysAndTheControlsFollow() {
        assertEquals(2, screen.getListView().getAdapter().getCount());
        assertEquals(R.drawable.audio64955_background_image, backgroundImage(screen));
        play(screen, service, 1);
        assertEquals("Second tone", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 3500 ms of elapsed time reads 0:03; the clock truncates to whole seconds.
        elapse(3500, 3500);
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void pauseNextPreviousSeekAndStop() {
        // With no row chosen, the play button starts the first track.
        tap(screen, service, R.id.play);
        assertEquals("First tone", text(screen, R.id.track_title));
        seek(screen, 5000);
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(screen, R.id.time_current));

        tap(screen, service, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Right after the pause the current time is hidden, and after 750 ms more it is shown
        // again, so the paused clock alternates.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        elapse(750, 750);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(screen, service, R.id.next);
        assertEquals("Second tone", text(screen, R.id.track_title));
        tap(screen, service, R.id.prev);
        assertEquals("First tone", text(screen, R.id.track_title));
        option(screen, service, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatKeptAcrossARestart() {
        tap(screen, service, R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(screen, R.id.indicator_shuffle));
        tap(screen, service, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(screen, R.id.indicator_repeat));
        option(screen, service, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(screen, R.id.indicator_repeat));
        // The first instance is destroyed before relaunch, so the new one must read the modes back
        // from outside the activity and check them in its menu.
        controller.pause().stop().destroy();

        screen = launch(Audio64955.class).get();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        final MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrack() {
        assertTrue(trackInfo(screen, 0).isShowing());
        assertEquals("First tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 440 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOutlivesATurnWhileTheListLoads() {
        trackInfoAcrossRotation(controller, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamAndNoSoundFromIt() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the stream URL on the
        // same host.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen is expected to request /7.html on the stream's host and port; the reply is
        // one comma-separated status line inside HTML.
        server.createContext("/7.html", exchange -> {
            final byte[] page = "<html><body>3,1,9,50,4,128,Some song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // Replaces the screen's playlist with one live entry pointing at the local server; the
            // arrays are parallel, one element each for the single track.
            screen.playlist = new PlaylistBuilder("Audio64955/live", "Audio64955").expand(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"},
                    new String[] {"Radio"}, new String[] {"A live stream"}, new String[] {"stream"}).build();
            trackInfo(screen, 0);
        } finally {
            // The server stops before the assertions, so the status page must already have been
            // read by the time trackInfo returns.
            server.stop(0);
        }
        // The song from the last field follows the title after a blank line; the listener counts
        // come from the first field, 3, and the fifth, 4.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Some song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (4 unique)"));
        assertEquals("A live stream", dialogText(R.id.description_text));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Even with storage mounted, the alarm entry at position 3 is refused for a live stream.
        screen.onContextItemSelected(contextItem(3, 0));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundAndTheRefusals() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Position 2 on row 1 is the notification entry: type 2, the playlist's asset folder and
        // the second track go to the ringtone service.
        screen.onContextItemSelected(contextItem(2, 1));
        final Intent set = runStarts(service).get(0);
        assertEquals(2, set.getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio64955/playlist_475979_503402_64955",
                set.getStringExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Second tone", ((AudioItem) set.getParcelableExtra(
                "fast.iraqian.SetRingtoneService.AUDIO_ITEM")).getTitle());

        // With no phone type, the ringtone entry at position 1 refuses with the Wi-Fi message.
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(contextItem(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm entry is refused with the storage message naming the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(contextItem(3, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal may start the ringtone service.
        assertTrue(runStarts(service).isEmpty());
    }

    @Test
    public void shareGotoCurrentTrackAndAbout() {
        // Position 4 shares the chosen row; the share option afterwards names the track the
        // service is playing.
        screen.onContextItemSelected(contextItem(4, 0));
        assertEquals("Listening to First tone", sharedText(screen));
        play(screen, service, 1);
        option(screen, service, R.id.share);
        assertEquals("Listening to Second tone", sharedText(screen));
        option(screen, service, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(screen, service, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
