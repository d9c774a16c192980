package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import java.time.Duration;
import java.util.List;

/**
 * Audio64948 opened from the launcher, bound to the player service, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio64948Test {

    private AudioService service;
    private ActivityController<Audio64948> controller;
    private Audio64948 screen;

    @Before
    public void open() throws IOException {
        ScreenTestSupport.registerAssets("Audio64948/playlist_475979_503402_64948", 60000);
        service = ScreenTestSupport.bindable(AudioService.class);
        controller = ScreenTestSupport.launch(Audio64948.class);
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

    private int indicator(final int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsItsTracks() {
        assertEquals("Audio64948", screen.getTitle().toString());
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("First tone", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        play(1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Second tone", service.getCurrentItem().getTitle());
        assertEquals("Second tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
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
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.stop);
        ScreenTestSupport.runStarts(service);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void theSeekBarSeeks() {
        play(0);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuOutliveTheScreen() {
        tap(R.id.indicator_shuffle_box);
        tap(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        controller.pause().stop().destroy();
        final Audio64948 again = ScreenTestSupport.launch(Audio64948.class).get();
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrack() {
        final Dialog dialog = ScreenTestSupport.trackInfo(screen, 1);
        assertTrue(dialog.isShowing());
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 554 Hz",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void theContextMenuOffersInfoSoundsAndShare() {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        assertEquals("Second tone", menu.getHeaderTitle().toString());
        assertEquals(5, menu.size());
        assertEquals(screen.getString(R.string.audio_context_menu_alarm_sound), menu.getItem(3).getTitle().toString());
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
            final Intent start = starts.get(i);
            assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
            assertEquals(types[i], start.getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Second tone", start.<AudioItem>getParcelableExtra("fast.iraqian.SetRingtoneService.AUDIO_ITEM").getTitle());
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
        screen.onContextItemSelected(ScreenTestSupport.contextItem(4, 0));
        assertEquals("Listening to First tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Second tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(Integer.valueOf(0), shadowOf(screen).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
