/*
 * Checks the Audio65140 screen against a two-track playlist, where row 0 is First tone and row 1
 * Second tone. Setup registers the folder's assets, makes AudioService bindable and launches a
 * fresh screen. Each test then asserts on both the views and the service. Beyond playback, seeking
 * and persisted shuffle and repeat, it follows the screen's showingTrackInfo flag through a
 * dialog's close and checks that sound intents carry the asset folder.
 */
package fast.iraqian;

import static fast.iraqian.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio65140, Audio65141's twin, opened from the launcher and bound to the player service, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio65140Test {

    private AudioService service;
    /**
     * Kept so the relaunch test can pause, stop and destroy this instance before launching a new
     * one.
     */
    private ActivityController<Audio65140> controller;
    private Audio65140 screen;

    @Before
    public void open() throws IOException {
        registerAssets("Audio65140/playlist_475979_503402_65140", 60000);
        service = bindable(AudioService.class);
        controller = launch(Audio65140.class);
        screen = controller.get();
    }

    @Test
    public void showsItsTracks() {
        assertEquals("Audio65140", screen.getTitle().toString());
        // Only two rows, so row 1 is the last.
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("Second tone", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        play(screen, service, 1);
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        assertEquals("Second tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the main thread's clock moves on in small steps, so posted tasks run at their own times
        elapse(2000, 100);
        // 2000 ms of play reads as 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void nextPreviousPausePlayAndStop() {
        play(screen, service, 0);
        tap(screen, service, R.id.next);
        // With two rows, next from row 0 reaches the last row and previous returns to the first.
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        tap(screen, service, R.id.prev);
        assertEquals("First tone", service.getCurrentItem().getTitle());
        tap(screen, service, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        elapse(1000, 100);
        // A second into the pause the current-time view is hidden; resuming below makes it visible
        // again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(screen, service, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        option(screen, service, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void theSeekBarSeeks() {
        play(screen, service, 0);
        seek(screen, 45000);
        assertEquals(45000, service.getCurrentPosition());
        assertEquals("0:45", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuOutliveTheScreen() {
        tap(screen, service, R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(screen, R.id.indicator_shuffle));
        // Only the shuffle box is tapped here; repeat-all comes from the options menu alone.
        option(screen, service, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(screen, R.id.indicator_repeat));
        // Tearing the screen down and launching anew shows both settings restored into the new
        // screen's playlist.
        controller.pause().stop().destroy();
        final Audio65140 again = launch(Audio65140.class).get();
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrackUntilItIsClosed() {
        final Dialog dialog = trackInfo(screen, 1);
        // The flag is set for as long as the dialog is up.
        assertTrue(dialog.isShowing() && screen.showingTrackInfo);
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 554 Hz", dialogText(R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing a dialog finishes through work posted to the main looper, so the looper is
        // idled before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOutlivesATurnWhileTheListLoads() {
        // The dialog is opened around a configuration change while the list loads; afterwards it
        // still shows row 1's title.
        trackInfoAcrossRotation(controller, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        for (final Intent start : setEverySound(screen, service, 1)) {
            // Every sound intent names the playlist's asset folder, the same string registered in
            // setup.
            assertEquals("Audio65140/playlist_475979_503402_65140",
                    start.getStringExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void refusesASoundWithoutExternalStorage() {
        // Entry 3 is the alarm sound, per the toast; with no storage state set, the default state
        // refuses it and no service start is recorded.
        screen.onContextItemSelected(contextItem(3, 0));
        assertTrue(runStarts(service).isEmpty());
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheSelectedTrackAndWhatIsPlaying() {
        // Row 1 is shared from the context menu; the options share then follows the playing row 0.
        screen.onContextItemSelected(contextItem(4, 1));
        assertEquals("Listening to Second tone", sharedText(screen));
        play(screen, service, 0);
        option(screen, service, R.id.share);
        assertEquals("Listening to First tone", sharedText(screen));
    }

    @Test
    public void aboutGoToCurrentTrackAndHome() {
        option(screen, service, R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows the no-current-track
        // toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(screen, service, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Home in the options menu finishes the screen.
        option(screen, service, android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
