/*
 * Runs the Audio64956 screen under Robolectric with its three-track bundled playlist and an
 * AudioService the screen can bind to. Setup registers the assets, exposes the service, launches
 * the activity and drains the main looper before any test acts. Tests check playback controls,
 * shuffle and repeat across a restart, track info for bundled and live entries, the notification
 * and alarm entries, and sharing. One test points a live entry at a port with nothing listening,
 * to show how track info behaves when the status page cannot be fetched.
 */
package fast.iraqian;

import static fast.iraqian.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio64956, Audio64955's twin, opened from the launcher with its own Audio64956* helpers at work. */
@RunWith(RobolectricTestRunner.class)
public class Audio64956Test {

    private AudioService service;
    private ActivityController<Audio64956> controller;
    private Audio64956 screen;

    @Before
    public void open() throws Exception {
        // Each track lasts 10000 ms, shown as 0:10.
        registerAssets("Audio64956/playlist_475979_503402_64956", 10000);
        service = bindable(AudioService.class);
        controller = launch(Audio64956.class);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowTapPlaysAndTheControlsFollow() {
        assertEquals(3, screen.getListView().getAdapter().getCount());
        assertEquals(R.drawable.audio64956_background_image, backgroundImage(screen));
        play(screen, service, 2);
        assertEquals("Third tone", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 2500 ms of elapsed time reads 0:02, because the clock truncates to whole seconds.
        elapse(2500, 2500);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void seekPauseNextPreviousAndStop() {
        // With no row chosen, play starts the first track; a seek to 4000 ms then shows 0:04.
        tap(screen, service, R.id.play);
        seek(screen, 4000);
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));
        tap(screen, service, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        // While paused, the current time is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(screen, service, R.id.next);
        assertEquals("Second tone", text(screen, R.id.track_title));
        tap(screen, service, R.id.prev);
        assertEquals("First tone", text(screen, R.id.track_title));
        option(screen, service, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatKeptAcrossARestart() {
        tap(screen, service, R.id.indicator_shuffle_box);
        // Repeat is set straight to a single track through the menu here, not through the
        // indicator box.
        option(screen, service, R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        screen = launch(Audio64956.class).get();
        // The relaunched instance's posted work is drained before its menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        final MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // This screen's options menu has no refresh item.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoOfABundledTrack() {
        trackInfo(screen, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 554 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOutlivesATurnWhileTheListLoads() {
        trackInfoAcrossRotation(controller, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamWithoutItsStatusPage() throws Exception {
        final int port;
        // The socket is opened on a system-chosen port and closed at once, leaving a port with
        // nothing listening, so the status page request fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        screen.playlist = new PlaylistBuilder("Audio64956/live", "Audio64956").expand(
                new String[] {"http://127.0.0.1:" + port + "/;stream.mp3"},
                new String[] {"Radio"}, new String[] {"A live stream"}, new String[] {"stream"}).build();
        trackInfo(screen, 0);
        // Without a status page, the title stays the plain track title and the status view is
        // GONE.
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsAlarmAndTheRefusalWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Position 3 on row 2 is the alarm entry; the start intent carries the playlist's asset
        // folder and the third track.
        screen.onContextItemSelected(contextItem(3, 2));
        final Intent set = runStarts(service).get(0);
        assertEquals("Audio64956/playlist_475979_503402_64956",
                set.getStringExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Third tone", ((AudioItem) set.getParcelableExtra(
                "fast.iraqian.SetRingtoneService.AUDIO_ITEM")).getTitle());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the notification entry at position 2 refuses with the storage
        // message naming the notification sound.
        screen.onContextItemSelected(contextItem(2, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareGotoCurrentTrackAndAbout() {
        // Position 4 on row 2 shares the third tone; once play starts the first track, the share
        // option names that track instead.
        screen.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Third tone", sharedText(screen));
        tap(screen, service, R.id.play);
        option(screen, service, R.id.share);
        assertEquals("Listening to First tone", sharedText(screen));
        option(screen, service, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(screen, service, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
