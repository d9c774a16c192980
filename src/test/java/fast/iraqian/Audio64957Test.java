package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.concurrent.TimeUnit;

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
        ScreenTestSupport.registerAssets("Audio64957/playlist_475979_503402_64957", 10000);
        service = ScreenTestSupport.bindable(AudioService.class);
        controller = ScreenTestSupport.launch(Audio64957.class);
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        screen.onClick(screen.findViewById(id));
        ScreenTestSupport.runStarts(service);
    }

    private boolean option(final int id) {
        return screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
    }

    private int drawn(final int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowTapPlaysAndControlsFollowTheService() {
        final ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ScreenTestSupport.runStarts(service);
        assertEquals("First tone", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        option(R.id.stop);
        ScreenTestSupport.runStarts(service);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatKeptAcrossARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawn(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_one, drawn(R.id.indicator_repeat));
        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawn(R.id.indicator_repeat));
        controller.pause().stop().destroy();

        screen = ScreenTestSupport.launch(Audio64957.class).get();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        screen.onContextItemSelected(ScreenTestSupport.contextItem(6, 1));
        ((AsyncTask<?, ?, ?>) screen.infoTask).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Second tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone at 554 Hz",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsAlarmAndTheRefusals() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(3, 1));
        final Intent set = ScreenTestSupport.runStarts(service).get(0);
        assertEquals(4, set.getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Second tone", ((AudioItem) set.getParcelableExtra(
                "fast.iraqian.SetRingtoneService.AUDIO_ITEM")).getTitle());

        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(2, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenTestSupport.runStarts(service).isEmpty());
    }

    @Test
    public void shareTextAndOptionsMenu() {
        screen.onContextItemSelected(ScreenTestSupport.contextItem(4, 0));
        assertEquals("Listening to First tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onListItemClick(screen.getListView(), null, 1, 1);
        ScreenTestSupport.runStarts(service);
        option(R.id.share);
        assertEquals("Listening to Second tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        option(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
