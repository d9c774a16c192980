/*
 * Runs the same two tests against each of the eight playlist manager services, one run per
 * parameter row. Each row gives the screen number and the manager class, plus static setter and
 * getter references to that manager's current playlist. setUp creates the service and seeds an
 * empty playlist. handle() calls onHandleIntent by reflection, so each intent runs to completion
 * on the test thread before the assertions run. broadcasts() reads and then clears what the
 * application captured, so each check sees only the broadcasts sent since the previous check.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Every playlist manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras for every manager share this prefix. Actions instead embed the screen number, as
     * built in action().
     */
    private static final String EXTRA = "fast.iraqian.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as a LOAD max age that a file saved moments earlier easily
     * meets.
     */
    private static final long DAY = 86400000L;

    /**
     * The name pattern labels each run by its screen number, so a failure report shows which
     * manager failed.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row's order must match the constructor's parameters: screen, class, setter, getter.
        return Arrays.asList(new Object[][] {
            {"64948", Audio64948_PlaylistManager.class, (Consumer<Playlist>) Audio64948_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio64948_PlaylistManager::getCurrentPlaylist},
            {"64953", Audio64953_PlaylistManager.class, (Consumer<Playlist>) Audio64953_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio64953_PlaylistManager::getCurrentPlaylist},
            {"64955", Audio64955_PlaylistManager.class, (Consumer<Playlist>) Audio64955_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio64955_PlaylistManager::getCurrentPlaylist},
            {"64956", Audio64956_PlaylistManager.class, (Consumer<Playlist>) Audio64956_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio64956_PlaylistManager::getCurrentPlaylist},
            {"64957", Audio64957_PlaylistManager.class, (Consumer<Playlist>) Audio64957_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio64957_PlaylistManager::getCurrentPlaylist},
            {"64959", Audio64959_PlaylistManager.class, (Consumer<Playlist>) Audio64959_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio64959_PlaylistManager::getCurrentPlaylist},
            {"65140", Audio65140_PlaylistManager.class, (Consumer<Playlist>) Audio65140_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio65140_PlaylistManager::getCurrentPlaylist},
            {"65141", Audio65141_PlaylistManager.class, (Consumer<Playlist>) Audio65141_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio65141_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /**
     * Resources, file streams and captured broadcasts all go through this one Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is rebuilt for each test in setUp. Both handle() and startCommand act on the instance
     * it holds.
     */
    private ServiceController<? extends IntentService> manager;

    public PlaylistManagerTest(final String screen, final Class<? extends IntentService> managerClass,
            final Consumer<Playlist> setPlaylist, final Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() {
        // Only create() runs here, so no start command reaches the service until a test sends one.
        manager = Robolectric.buildService(managerClass).create();
        // the empty playlist the screen hands over before EXPAND:
        setPlaylist.accept(new PlaylistBuilder(app).setFolder(folder()).setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setOwnerClass("fast.iraqian.Audio" + screen).build());
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        handle(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // The expanded playlist must hold one item per entry of the screen's files array.
        assertEquals(app.getResources().getStringArray(array("files")).length, getPlaylist.get().size());
        assertTrue(app.getFileStreamPath(file()).exists());
        Playlist expanded = getPlaylist.get();

        // A max age of one day accepts the just-saved file. The loaded playlist is a new object
        // but matches the expanded one item by item.
        handle(load(file(), DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertNotSame(expanded, getPlaylist.get());
        assertTrue(expanded.isSamePlaylist(getPlaylist.get()));
        assertEquals(expanded.getItem(1).getUri(), getPlaylist.get().getItem(1).getUri());

        // Waiting 5 ms makes the saved file older than the 1 ms max age of the next LOAD, so it
        // must be reported STALE.
        Thread.sleep(5);
        handle(load(file(), 1));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());

        app.deleteFile(file());
        // With the file deleted, the same one-day LOAD must report NOT_FOUND instead of STALE.
        handle(load(file(), DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        // An empty filename must end in an ERROR broadcast with status ERROR_LOADING rather than a
        // NOT_LOADED one.
        handle(load("", DAY));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), broadcasts());
    }

    @Test
    public void cancelStopsTheNextExpand() throws Exception {
        // CANCEL goes through the service's normal start path, not handle(). The EXPAND that
        // follows must then fail with CANCELLED_EXPANDING, record that status, and leave no saved
        // file.
        manager.withIntent(action("CANCEL")).startCommand(0, 1);
        handle(expand());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertTrue(!app.getFileStreamPath(file()).exists());
    }

    /**
     * For screen "64948" this gives "Audio64948/playlist_475979_503402_64948".
     */
    private String folder() {
        return "Audio" + screen + "/playlist_475979_503402_" + screen;
    }

    /**
     * For screen "64948" this gives "Audio64948_playlist.json", the file EXPAND saves to and LOAD
     * reads.
     */
    private String file() {
        return "Audio" + screen + "_playlist.json";
    }

    /**
     * This looks up an array resource by name. For example, kind "files" on screen 64948 finds
     * "Audio64948_track_files"; getIdentifier returns 0 if no such resource exists.
     */
    private int array(final String kind) {
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent action(final String action) {
        // The intent is explicit, naming the manager class, and its action embeds the screen, e.g.
        // "fast.iraqian.Audio64948.PlaylistManager.action.EXPAND".
        return new Intent("fast.iraqian.Audio" + screen + ".PlaylistManager.action." + action, null, app, managerClass);
    }

    private Intent expand() {
        // The screen's four track arrays are passed as resource ids, together with the file name
        // and a flag asking for a save once expanded.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(final String filename, final long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    // the status the manager keeps, as its screen reads it:
    private PlaylistStatus status() throws Exception {
        // Managers expose their status through a static method named either readStatus or
        // getStatus. getStatus is tried only when readStatus is absent, and invoke gets a null
        // receiver because the method is static.
        Method reader;
        try {
            reader = managerClass.getDeclaredMethod("readStatus", ContextWrapper.class);
        } catch (NoSuchMethodException e) {
            reader = managerClass.getDeclaredMethod("getStatus", ContextWrapper.class);
        }
        reader.setAccessible(true);
        return (PlaylistStatus) reader.invoke(null, app);
    }

    // runs an intent as the manager's worker thread does:
    private void handle(final Intent intent) throws Exception {
        // onHandleIntent is not public, so setAccessible is required before invoking it on the
        // created service.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager.get(), intent);
    }

    // the broadcasts sent since the last call, as "NAME STATUS":
    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // The greedy ".*\\." removes everything up to the last dot. For example,
            // "...action.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
            // STALE".
            names.add(i.getAction().replaceFirst(".*\\.", "") + (status == null ? "" : " " + status));
        }
        // Clearing here keeps earlier broadcasts out of the next call's list.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }
}
