/*
 * Drives the Audio64948 list screen under Robolectric with its two-track bundled playlist and an
 * AudioService instance the screen can bind to, and checks the two against each other. Setup
 * registers the playlist assets, exposes the service and launches the activity, keeping the
 * controller so one test can destroy the screen and open a new one. Each test acts through the
 * ScreenTestSupport helpers (row taps, button taps, option and context items, seeks, clock
 * advances). It then asserts what the service reports alongside what the views, dialogs, toasts
 * and shared text show.
 */
package fast.iraqian;

import static fast.iraqian.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio64948 opened from the launcher, bound to the player service, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio64948Test {

    /**
     * The service is read directly after each UI action (state, current item, position, repeat
     * mode) to confirm the action reached it.
     */
    private AudioService service;
    /**
     * Kept so the restart test can pause, stop and destroy this first instance before launching
     * another.
     */
    private ActivityController<Audio64948> controller;
    private Audio64948 screen;

    @Before
    public void open() throws IOException {
        // The expectations treat the second argument as each track's length in milliseconds: 60000
        // later shows as 1:00 in time_total.
        registerAssets("Audio64948/playlist_475979_503402_64948", 60000);
        service = bindable(AudioService.class);
        controller = launch(Audio64948.class);
        screen = controller.get();
    }

    @Test
    public void showsItsTracks() {
        assertEquals("Audio64948", screen.getTitle().toString());
        // Two rows, 0 and 1; every later test picks tracks by these positions.
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("First tone", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        play(screen, service, 1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        assertEquals("Second tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, the pause button is VISIBLE and the play button is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 2500 ms of elapsed time reads 0:02, so the clock drops the half second instead of
        // rounding up to 0:03.
        elapse(2500, 2500);
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void nextPreviousPausePlayAndStop() {
        play(screen, service, 0);
        tap(screen, service, R.id.next);
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        tap(screen, service, R.id.prev);
        assertEquals("First tone", service.getCurrentItem().getTitle());
        tap(screen, service, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, the current-time label is INVISIBLE, so it keeps its space; it turns VISIBLE
        // again once playing resumes.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(screen, service, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        option(screen, service, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        // Stop clears the title to an empty string instead of leaving the last track's name.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void theSeekBarSeeks() {
        play(screen, service, 0);
        // 30000 ms puts both the service and the clock at 0:30, halfway through the 60000 ms
        // track.
        seek(screen, 30000);
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuOutliveTheScreen() {
        // One tap on each indicator box turns shuffle on and sets repeat to one track; the repeat
        // menu item then moves repeat to all tracks.
        tap(screen, service, R.id.indicator_shuffle_box);
        tap(screen, service, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(screen, R.id.indicator_repeat));
        option(screen, service, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(screen, R.id.indicator_repeat));
        // The first instance is destroyed before the second launches, so the modes read back must
        // be kept outside the activity instance.
        controller.pause().stop().destroy();
        final Audio64948 again = launch(Audio64948.class).get();
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrack() {
        final Dialog dialog = trackInfo(screen, 1);
        assertTrue(dialog.isShowing());
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 554 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOutlivesATurnWhileTheListLoads() {
        trackInfoAcrossRotation(controller, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
    }

    @Test
    public void theContextMenuOffersInfoSoundsAndShare() {
        // Row 1's menu has five items headed by its title, with the alarm-sound entry at position
        // 3; the contextItem positions used below follow this order.
        final ContextMenuBuilder menu = contextMenu(screen, 1);
        assertEquals("Second tone", menu.getHeaderTitle().toString());
        assertEquals(5, menu.size());
        assertEquals(screen.getString(R.string.audio_context_menu_alarm_sound), menu.getItem(3).getTitle().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        for (final Intent start : setEverySound(screen, service, 1)) {
            assertEquals("Second tone", start.<AudioItem>getParcelableExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM").getTitle());
        }
    }

    @Test
    public void refusesASoundWithoutExternalStorage() {
        // Position 3 asks for row 0 as the alarm sound; with no external storage state set by this
        // test, the screen shows the storage toast and starts nothing.
        screen.onContextItemSelected(contextItem(3, 0));
        assertTrue(runStarts(service).isEmpty());
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheSelectedTrackAndWhatIsPlaying() {
        // Position 4 shares the chosen row, while the share option later names whatever the
        // service is playing, here row 1.
        screen.onContextItemSelected(contextItem(4, 0));
        assertEquals("Listening to First tone", sharedText(screen));
        play(screen, service, 1);
        option(screen, service, R.id.share);
        assertEquals("Listening to Second tone", sharedText(screen));
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        option(screen, service, R.id.about);
        // The about dialog is shown through showDialog with id 0.
        assertEquals(Integer.valueOf(0), shadowOf(screen).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
