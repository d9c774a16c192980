package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio64956, Audio64955's twin, opened from the launcher with its own Secondary* helpers at work. */
@RunWith(RobolectricTestRunner.class)
public class Audio64956Test {

    private AudioService service;
    private ActivityController<Audio64956> controller;
    private Audio64956 screen;

    @Before
    public void open() throws Exception {
        ScreenTestSupport.registerAssets("Audio64956/playlist_475979_503402_64956", 10000);
        service = ScreenTestSupport.bindable(AudioService.class);
        controller = ScreenTestSupport.launch(Audio64956.class);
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

    private void option(final int id) {
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        ScreenTestSupport.runStarts(service);
    }

    private String dialogText(final int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void rowTapPlaysAndTheControlsFollow() {
        final ListView list = screen.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(R.drawable.audio64956_background_image, shadowOf(((BitmapDrawable) ((ImageView) screen
                .findViewById(R.id.background_image)).getDrawable()).getBitmap()).getCreatedFromResId());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ScreenTestSupport.runStarts(service);
        assertEquals("Third tone", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void seekPauseNextPreviousAndStop() {
        click(R.id.play);
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        option(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatKeptAcrossARestart() {
        click(R.id.indicator_shuffle_box);
        option(R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        screen = ScreenTestSupport.launch(Audio64956.class).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoOfABundledTrack() {
        ScreenTestSupport.trackInfo(screen, 1);
        assertEquals("Second tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 554 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamWithoutItsStatusPage() throws Exception {
        final int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        screen.playlist = new PlaylistBuilder("Audio64956/live", "Audio64956").expand(
                new String[] {"http://127.0.0.1:" + port + "/;stream.mp3"},
                new String[] {"Radio"}, new String[] {"A live stream"}, new String[] {"stream"}).build();
        ScreenTestSupport.trackInfo(screen, 0);
        assertEquals("Radio", dialogText(R.id.title_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsAlarmAndTheRefusalWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(3, 2));
        final Intent set = ScreenTestSupport.runStarts(service).get(0);
        assertEquals("Audio64956/playlist_475979_503402_64956",
                set.getStringExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Third tone", ((AudioItem) set.getParcelableExtra(
                "fast.iraqian.SetRingtoneService.AUDIO_ITEM")).getTitle());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(2, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareGotoCurrentTrackAndAbout() {
        screen.onContextItemSelected(ScreenTestSupport.contextItem(4, 2));
        assertEquals("Listening to Third tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        option(R.id.share);
        assertEquals("Listening to First tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
