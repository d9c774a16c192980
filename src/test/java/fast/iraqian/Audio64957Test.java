/*
 * Exercises the Audio64957 screen under Robolectric with its two-track bundled playlist and an
 * AudioService the screen can bind to. Setup registers the assets, exposes the service, launches
 * the activity and drains the main looper, so creation-time work has run first. Each test acts
 * through the ScreenTestSupport helpers and then compares the service's state with the views, the
 * ActionBarSherlock options menu, dialogs, toasts and the SetRingtoneService start intents.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio64957 opened from the launcher, with the player service bound as the platform would. */
@RunWith(RobolectricTestRunner.class)
public class Audio64957Test {

    private AudioService service;
    private ActivityController<Audio64957> controller;
    private Audio64957 screen;

    @Before
    public void open() throws Exception {
        // Each track lasts 10000 ms, which time_total shows as 0:10.
        registerAssets("Audio64957/playlist_475979_503402_64957", 10000);
        service = bindable(AudioService.class);
        controller = launch(Audio64957.class);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowTapPlaysAndControlsFollowTheService() {
        assertEquals(2, screen.getListView().getAdapter().getCount());
        play(screen, service, 0);
        assertEquals("First tone", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // A seek to 5000 ms moves the service there and shows 0:05, half of the 10000 ms track.
        seek(screen, 5000);
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(screen, R.id.time_current));

        tap(screen, service, R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next works while paused, moving from the first row to the second; prev brings back the
        // first.
        tap(screen, service, R.id.next);
        assertEquals("Second tone", text(screen, R.id.track_title));
        tap(screen, service, R.id.prev);
        assertEquals("First tone", text(screen, R.id.track_title));
        // Stop clears the title to an empty string.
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
        // from outside the activity and show them checked in its menu.
        controller.pause().stop().destroy();

        screen = launch(Audio64957.class).get();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        final MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrack() {
        assertTrue(trackInfo(screen, 1).isShowing());
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 554 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOutlivesATurnWhileTheListLoads() {
        trackInfoAcrossRotation(controller, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
    }

    @Test
    public void setAsAlarmAndTheRefusals() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Position 3 on row 1 is the alarm entry; with storage mounted, it starts the ringtone
        // service with type 4 and the second track.
        screen.onContextItemSelected(contextItem(3, 1));
        final Intent set = runStarts(service).get(0);
        assertEquals(4, set.getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Second tone", ((AudioItem) set.getParcelableExtra(
                "fast.iraqian.SetRingtoneService.AUDIO_ITEM")).getTitle());

        // With no phone type, the ringtone entry at position 1 refuses with the Wi-Fi message.
        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(contextItem(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification entry at position 2 refuses with the storage
        // message naming the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(contextItem(2, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Neither refusal may start the ringtone service.
        assertTrue(runStarts(service).isEmpty());
    }

    @Test
    public void shareTextAndOptionsMenu() {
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
        // The home item finishes the activity.
        option(screen, service, android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
