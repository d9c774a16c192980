/*
 * Feeds AudioService start intents the way the screens do and checks the player's state, its
 * current item and the ordered broadcasts it sends. Setup makes each bundled wav asset playable by
 * ShadowMediaPlayer, lasting one, two or three seconds by track number. It then builds the
 * Audio64953 playlist from resource arrays and hands it to a freshly created service. send
 * delivers one command and idles the main looper so player callbacks run before assertions; events
 * turns the broadcasts since its last call into short strings; finishTrack moves the clock by the
 * current track's length so that track ends.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player service driven by the screens' intents, as a device plays the bundled tracks of Audio64953. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The asset folder shared by the playlist and the registered media.
     */
    private static final String FOLDER = "Audio64953/playlist_475979_503402_64953";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The device decodes each bundled file: an asset is known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 1; i <= 3; i++) {
            // track_1 lasts 1000 ms, track_2 2000 ms and track_3 3000 ms; the 2000 ms asserted for
            // row 1 comes from here.
            register(FOLDER + "/track_" + i + ".wav", 1000 * i);
        }
        playlist = new PlaylistBuilder(app).setFolder(FOLDER).setTracks(app, R.array.Audio64953_track_files,
                R.array.Audio64953_track_titles, R.array.Audio64953_track_descriptions,
                R.array.Audio64953_track_types).build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The service takes a playlist in two steps, set then commit; the tests that swap
        // playlists repeat the same pair.
        service.setPlaylist(playlist);
        service.commitPlaylist();
    }

    private void register(final String asset, final int durationMs) throws IOException {
        // Descriptor, offset and length form the DataSource key that ShadowMediaPlayer matches
        // when the service sets this asset; the transform above keeps the key stable across
        // separate openings.
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            // A preparation delay of 0 lets preparing finish without further clock movement.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    private void send(final String action, final int index) {
        final Intent intent = new Intent(action, null, app, AudioService.class);
        // Every command names a row, even where the action ignores it.
        intent.putExtra("fast.iraqian.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling runs what the player and service posted, so state and broadcasts are settled when
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the broadcasts since the last call, shortened to their action and extra
    private List<String> events() {
        final List<String> events = new ArrayList<String>();
        for (final Intent i : shadowOf(app).getBroadcastIntents()) {
            // The test fails on any broadcast without the default category.
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
            String event = i.getAction().substring("fast.iraqian.broadcast.".length());
            // Present extras are appended in this fixed order, giving strings like
            // STATE_CHANGED:Playing or ERROR:Unable to play Gone.
            for (final String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE", "SEEK_POSITION"}) {
                final Object value = i.getExtras() == null ? null : i.getExtras().get("fast.iraqian.extra." + key);
                event += value == null ? "" : ":" + value;
            }
            events.add(event);
        }
        // Clearing lets the next call see only newer broadcasts; tests call events() and ignore
        // the result to discard what came before.
        shadowOf(app).clearBroadcastIntents();
        return events;
    }

    private void finishTrack() {
        // Moving by exactly the current duration, such as 2000 ms for row 1, lets the track reach
        // its end and the service react to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration()));
    }

    @Test
    public void playsABundledTrackByIntent() {
        send(service.getPlayAction(), 1);
        // A new track announces Preparing, the new text and a track change before Playing.
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Second tone", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events());
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals("Second tone", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        assertTrue(service.isPlaying());
        // A bundled asset is not streamed.
        assertFalse(service.isStreaming());
        assertTrue(playlist.getItem(1).isSameAs(service.getCurrentItem()));
    }

    @Test
    public void pausesResumesAndStops() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertTrue(service.hasCurrentTrack());
        events();
        // Play on the paused track resumes it rather than starting it over.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Playing"), events());
        send(service.getStopAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Stopped"), events());
        assertTrue(service.isIdle());
        // Once stopped, duration and position both read -1 and no item is current.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theSameRowOfAnotherScreensListStartsThatListsTrack() throws IOException {
        final String other = "Audio64948/playlist_475979_503402_64948";
        // 500 ms tells this folder's track_1 apart from the bundled 1000 ms track_1.
        register(other + "/track_1.wav", 500);
        send(service.getPlayAction(), 0);
        // Same tracks under another folder, so row 0 now names a different file.
        service.setPlaylist(new PlaylistBuilder(app).setFolder(other).setTracks(playlist.getTracks()).build());
        service.commitPlaylist();
        events();
        // Although row 0 was already playing, the new list makes it a fresh start, and the 500 ms
        // duration shows the other folder's file was loaded.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:First tone", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events());
        assertEquals(500, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send(service.getPlayAction(), 2);
        // Before any repeat mode is set, next on the last row keeps Third tone.
        send(service.getNextAction(), 0);
        assertEquals("Third tone", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With repeat-all, next wraps from row 2 to row 0 and previous wraps back to row 2.
        send(service.getNextAction(), 0);
        assertEquals("First tone", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals("Third tone", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Repeat-one does not hold manual steps: previous from row 2 gives row 1, and next returns
        // to row 2.
        send(service.getPreviousAction(), 0);
        assertEquals("Second tone", service.getNowPlayingText());
        send(service.getNextAction(), 0);
        assertEquals("Third tone", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.OFF);
        // With repeat off, three previous steps from row 2 give row 1, then row 0, then stay on
        // row 0 while still playing.
        send(service.getPreviousAction(), 0);
        send(service.getPreviousAction(), 0);
        send(service.getPreviousAction(), 0);
        assertEquals("First tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackAdvancesOrStops() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Repeat-one: row 1 ending plays row 1 again.
        finishTrack();
        assertEquals("Second tone", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Repeat-all: row 1 ends into row 2, and row 2 wraps to row 0.
        finishTrack();
        finishTrack();
        assertEquals("First tone", service.getNowPlayingText());
        service.setRepeatMode(RepeatMode.OFF);
        // Repeat off: row 0 ends into row 1 and row 1 into row 2; the events are then discarded so
        // only the last end is checked.
        finishTrack();
        finishTrack();
        events();
        finishTrack();
        // The last row ending with repeat off gives a single Stopped broadcast.
        assertEquals(List.of("STATE_CHANGED:Stopped"), events());
    }

    @Test
    public void aClosedInterstitialResumesOnlyThePausedItem() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        // Closing over another item leaves the pause alone; only the item that was paused is
        // resumed.
        closeInterstitialOver(playlist.getItem(1));
        assertTrue(service.isPaused());
        closeInterstitialOver(playlist.getItem(0));
        assertTrue(service.isPlaying());
    }

    /** The ad stand-in never fills, so the test plays the part of an interstitial closing over a paused track. */
    private void closeInterstitialOver(final AudioItem item) {
        // The static fields of InterstitialHelperBase are filled as a shown interstitial would
        // leave them: the context, that it should show, and the covered item.
        InterstitialHelperBase.pendingContext = app;
        InterstitialHelperBase.shouldShow = true;
        InterstitialHelperBase.pendingItem = item;
        // Closing asks for a PLAY_IF_PAUSED start of the player service, which the test hands to
        // this service instance.
        new InterstitialAdListener(new InterstitialAdManager(app)).onAdClosed();
        final Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("fast.iraqian.audio.action.PLAY_IF_PAUSED", resume.getAction());
        service.onStartCommand(resume, 0, 1);
    }

    @Test
    public void aRejectedDataSourceIsAnError() {
        final AudioItem remote = new AudioItem("http://127.0.0.1:9/gone.mp3", "Gone", "", ContentType.URL);
        // Setting this uri as a data source throws IOException, so the track cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.getUri()), new IOException("refused"));
        // Playing row 0 of the bundled list first gives the player a state that the new list then
        // replaces.
        send(service.getPlayAction(), 0);
        service.setPlaylist(new PlaylistBuilder(app).setFolder(FOLDER).setTracks(List.of(remote)).build());
        service.commitPlaylist();
        // The list another replaced no longer shows the player's state.
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
        events();
        send(service.getPlayAction(), 0);
        // A failed start still announces Preparing, the text and the track change, then Stopped
        // and an error message built from the title.
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Gone", "TRACK_CHANGED",
                "STATE_CHANGED:Stopped", "ERROR:Unable to play Gone"), events());
    }

    @Test
    public void stopsItselfOnceStoppedAndUnbound() {
        // Binding first means the stop below leaves the service running while a client is bound.
        controller.bind();
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), 0);
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onUnbind(new Intent());
        // Only after unbinding does the stopped service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
