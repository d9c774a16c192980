/*
 * Drives the Audio65141 screen through the ScreenTestSupport helpers against a three-track
 * playlist: 0 is First tone, 1 Second tone, 2 Third tone. Setup registers assets, makes
 * AudioService bindable and launches a fresh screen, so each test starts with nothing played.
 * Every test then checks the views and the service together. Besides playback, seeking, persisted
 * shuffle and repeat, track info and sharing, it covers both refusals when setting a sound: no
 * external storage, and no telephony for a ringtone.
 */
package fast.iraqian;

import static fast.iraqian.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * Audio65141 opened from the launcher, bound to the player service, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio65141Test {

    /**
     * Read directly so assertions see the player's state, not only the views.
     */
    private AudioService service;
    /**
     * Kept so the relaunch test can pause, stop and destroy this instance.
     */
    private ActivityController<Audio65141> controller;
    private Audio65141 screen;

    @Before
    public void open() throws IOException {
        registerAssets("Audio65141/playlist_475979_503402_65141", 60000);
        service = bindable(AudioService.class);
        controller = launch(Audio65141.class);
        screen = controller.get();
    }

    @Test
    public void showsItsTracks() {
        assertEquals("Audio65141", screen.getTitle().toString());
        // Three rows, one per tone in the registered folder.
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Third tone", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        play(screen, service, 2);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Third tone", service.getCurrentItem().getTitle());
        assertEquals("Third tone", text(screen, R.id.track_title));
        // As the seek test shows, positions are milliseconds shown as minutes and seconds, so this
        // is a 60000 ms track.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, pause shows and play is removed from layout (GONE, not INVISIBLE).
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // the main thread's clock moves on in small steps, so posted tasks run at their own times
        elapse(2000, 100);
        // 2000 ms of play reads as 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void nextPreviousPausePlayAndStop() {
        play(screen, service, 1);
        // From row 1, next reaches row 2 and previous returns to row 1.
        tap(screen, service, R.id.next);
        assertEquals("Third tone", service.getCurrentItem().getTitle());
        tap(screen, service, R.id.prev);
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        tap(screen, service, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        elapse(1000, 100);
        // A second into the pause the current-time view is hidden; playing again below shows it.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(screen, service, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        option(screen, service, R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        // Stop from the options menu leaves the title empty.
        assertEquals("", text(screen, R.id.track_title));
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
        // One tap on the repeat box gives the repeat-one icon; the menu below then moves the same
        // mode to repeat-all.
        tap(screen, service, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(screen, R.id.indicator_repeat));
        option(screen, service, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(screen, R.id.indicator_repeat));
        // Tearing this screen down and launching a new one shows shuffle and repeat-all restored
        // into the new playlist.
        controller.pause().stop().destroy();
        final Audio65141 again = launch(Audio65141.class).get();
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrack() {
        assertTrue(trackInfo(screen, 1).isShowing());
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 554 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOutlivesATurnWhileTheListLoads() {
        // The dialog for row 1 is opened around a configuration change while the list loads, and
        // afterwards still shows that row's title.
        trackInfoAcrossRotation(controller, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
    }

    @Test
    public void theContextMenuOffersInfoSoundsAndShare() {
        final ContextMenuBuilder menu = contextMenu(screen, 2);
        assertEquals("Third tone", menu.getHeaderTitle().toString());
        // Share is the last of five entries; contextItem uses the same indices in the tests below.
        assertEquals(5, menu.size());
        assertEquals(screen.getString(R.string.audio_context_menu_share), menu.getItem(4).getTitle().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        // Each intent made for row 2 carries that row's AudioItem, so every sound targets Third
        // tone.
        for (final Intent start : setEverySound(screen, service, 2)) {
            assertEquals("Third tone", start.<AudioItem>getParcelableExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM").getTitle());
        }
    }

    @Test
    public void refusesASoundWithoutExternalStorage() {
        // Entry 2 is the notification sound, per the toast; no storage state is set, so the
        // default state refuses it and nothing is started.
        screen.onContextItemSelected(contextItem(2, 0));
        assertTrue(runStarts(service).isEmpty());
        assertEquals("No external storage to set the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesARingtoneWithoutTelephony() {
        // Storage is mounted first so that the refusal below can only come from the phone check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type of none makes the device look like it has no telephony.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Entry 1 is the ringtone, per the toast.
        screen.onContextItemSelected(contextItem(1, 0));
        assertTrue(runStarts(service).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheSelectedTrackAndWhatIsPlaying() {
        // The context-menu share uses the selected row 2, while the options share below uses the
        // playing row 0.
        screen.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to Third tone", sharedText(screen));
        play(screen, service, 0);
        option(screen, service, R.id.share);
        assertEquals("Listening to First tone", sharedText(screen));
    }

    @Test
    public void aboutGoToCurrentTrackAndHome() {
        // With nothing played yet, going to the current track only shows the no-current-track
        // toast.
        option(screen, service, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(screen, service, R.id.about);
        // The about dialog is shown through the activity's managed dialogs with id 0.
        assertEquals(Integer.valueOf(0), shadowOf(screen).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Home in the options menu finishes the screen.
        option(screen, service, android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
