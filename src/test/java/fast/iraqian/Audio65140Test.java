package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Audio65140, Audio65141's twin, opened from the launcher and bound to the player service, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio65140Test {

    private AudioService service;
    private ActivityController<Audio65140> controller;
    private Audio65140 screen;

    @Before
    public void open() throws IOException {
        ScreenTestSupport.registerAssets("Audio65140/playlist_475979_503402_65140", 60000);
        service = ScreenTestSupport.bindable(AudioService.class);
        controller = ScreenTestSupport.launch(Audio65140.class);
        screen = controller.get();
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(final int id) {
        screen.findViewById(id).performClick();
        ScreenTestSupport.runStarts(service);
    }

    private void play(final int row) {
        screen.getListView().performItemClick(null, row, row);
        ScreenTestSupport.runStarts(service);
    }

    // the main thread's clock moves on in small steps, so posted tasks run at their own times
    private static void elapse(final int millis) {
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private int indicator(final int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsItsTracks() {
        assertEquals("Audio65140", screen.getTitle().toString());
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("Second tone", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        play(1);
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        assertEquals("Second tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        elapse(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void nextPreviousPausePlayAndStop() {
        play(0);
        tap(R.id.next);
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        tap(R.id.prev);
        assertEquals("First tone", service.getCurrentItem().getTitle());
        tap(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        elapse(1000);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        ScreenTestSupport.runStarts(service);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void theSeekBarSeeks() {
        play(0);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, service.getCurrentPosition());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuOutliveTheScreen() {
        tap(R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        controller.pause().stop().destroy();
        final Audio65140 again = ScreenTestSupport.launch(Audio65140.class).get();
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrackUntilItIsClosed() {
        final Dialog dialog = ScreenTestSupport.trackInfo(screen, 1);
        assertTrue(dialog.isShowing() && screen.infoDialogVisible);
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 554 Hz",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.infoDialogVisible);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int group = 1; group <= 3; group++) {
            screen.onContextItemSelected(ScreenTestSupport.contextItem(group, 1));
        }
        final List<Intent> starts = ScreenTestSupport.runStarts(service);
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        assertEquals(3, starts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.class.getName(), starts.get(i).getComponent().getClassName());
            assertEquals(types[i], starts.get(i).getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Audio65140/playlist_475979_503402_65140",
                    starts.get(i).getStringExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void refusesASoundWithoutExternalStorage() {
        screen.onContextItemSelected(ScreenTestSupport.contextItem(3, 0));
        assertTrue(ScreenTestSupport.runStarts(service).isEmpty());
        assertEquals("No external storage to set the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheSelectedTrackAndWhatIsPlaying() {
        screen.onContextItemSelected(ScreenTestSupport.contextItem(4, 1));
        assertEquals("Listening to Second tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to First tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutGoToCurrentTrackAndHome() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
