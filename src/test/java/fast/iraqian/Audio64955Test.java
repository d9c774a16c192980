package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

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
        ScreenTestSupport.registerAssets("Audio64955/playlist_475979_503402_64955", 10000);
        service = ScreenTestSupport.bindable(AudioService.class);
        controller = ScreenTestSupport.launch(Audio64955.class);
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
        final boolean handled = screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        ScreenTestSupport.runStarts(service);
        return handled;
    }

    private int drawn(final int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String dialogText(final int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void rowTapPlaysAndTheControlsFollow() {
        final ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(R.drawable.audio64955_background_image, shadowOf(((BitmapDrawable) ((ImageView) screen
                .findViewById(R.id.background_image)).getDrawable()).getBitmap()).getCreatedFromResId());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ScreenTestSupport.runStarts(service);
        assertEquals("Second tone", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousSeekAndStop() {
        click(R.id.play);
        assertEquals("First tone", text(R.id.track_title));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        option(R.id.stop);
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

        screen = ScreenTestSupport.launch(Audio64955.class).get();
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
        screen.onContextItemSelected(ScreenTestSupport.contextItem(6, 0));
        ((AsyncTask<?, ?, ?>) screen.metadataTask).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("First tone", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 440 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamAndNoSoundFromIt() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] page = "<html><body>3,1,9,50,4,128,Some song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            screen.playlist = new PlaylistBuilder("Audio64955/live", "Audio64955").expand(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"},
                    new String[] {"Radio"}, new String[] {"A live stream"}, new String[] {"stream"}).build();
            screen.onContextItemSelected(ScreenTestSupport.contextItem(6, 0));
            ((AsyncTask<?, ?, ?>) screen.metadataTask).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop(0);
        }
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Some song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 of 4"));
        assertEquals("A live stream", dialogText(R.id.description_text));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(3, 0));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundAndTheRefusals() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(2, 1));
        final Intent set = ScreenTestSupport.runStarts(service).get(0);
        assertEquals(2, set.getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio64955/playlist_475979_503402_64955",
                set.getStringExtra("fast.iraqian.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Second tone", ((AudioItem) set.getParcelableExtra(
                "fast.iraqian.SetRingtoneService.AUDIO_ITEM")).getTitle());

        shadowOf((TelephonyManager) screen.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(ScreenTestSupport.contextItem(3, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenTestSupport.runStarts(service).isEmpty());
    }

    @Test
    public void shareGotoCurrentTrackAndAbout() {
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
    }
}
