package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the screen tests share: opening a screen from the launcher, the device's and the platform's
 * parts (media info of bundled files, binding and starting services), and a user's taps and reads on a screen.
 */
final class ScreenTestSupport {

    private ScreenTestSupport() { }

    /** Starts the launcher, taps the screen's row and builds the screen from the intent the tap started. */
    static <T extends Activity> ActivityController<T> launch(final Class<T> screen) {
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        final ListView list = launcher.getListView();
        // The screen must be listed in R.array.launcher_classes under its simple class name.
        // Otherwise indexOf gives -1 and no real row is tapped.
        tapRow(list, Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(screen.getSimpleName()));
        // The screen is built from the intent the tap started, so whatever extras the launcher put
        // on it reach the screen.
        return Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * Registers every bundled file of the asset folder with the media player, as a device would decode it.
     * A device knows a descriptor by the file region it opens, so data sources are named by their place in the apk.
     */
    static void registerAssets(final String folder, final int durationMs) throws IOException {
        // Keys depend only on the start offset. A descriptor the app opens later for the same
        // asset then finds this entry, e.g. an asset at offset 4096 is "apk@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (final String name : assets.list(folder)) {
            try (AssetFileDescriptor afd = assets.openFd(folder + "/" + name)) {
                // The second MediaInfo argument is the preparation delay; 0 means prepare
                // completes at once.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
    }

    /** Creates the service as the first bind would, and hands its binder to every bind of its class. */
    static <S extends Service> S bindable(final Class<S> service) {
        final Application app = RuntimeEnvironment.getApplication();
        // This single instance answers every bind, so the screens and the test share its state.
        final S created = Robolectric.buildService(service).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                created.onBind(new Intent(app, service)));
        return created;
    }

    /**
     * Hands each service start requested so far to the given service of its class, as the platform would, then lets
     * the main thread run what was posted. Returns the start intents meant for other services. Robolectric also lists
     * bind intents as started; the screens bind with the START action only, which the platform never delivers.
     */
    static List<Intent> runStarts(final Service... services) {
        final List<Intent> others = new ArrayList<>();
        // Ids start at 1 in each call, so they repeat across calls.
        int startId = 0;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Such intents are neither delivered nor returned among the others.
            if ("fast.iraqian.audio.action.START".equals(intent.getAction())) continue;
            Service target = null;
            for (final Service service : services) {
                // If two given services share a class, the last one listed receives the start.
                if (service.getClass().getName().equals(intent.getComponent().getClassName())) target = service;
            }
            if (target != null) {
                target.onStartCommand(intent, 0, ++startId);
            } else {
                others.add(intent);
            }
        }
        // Idles only after every start is delivered, so posted work sees all of them.
        shadowOf(Looper.getMainLooper()).idle();
        return others;
    }

    /** Picks the row's track info item, lets the lookup run at once, and returns the dialog it opens. */
    static Dialog trackInfo(final Activity screen, final int row) {
        // The lookup runs inline on this thread; idling then delivers its result on the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Group 6 is the track info item.
        screen.onContextItemSelected(contextItem(6, row));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Picks the row's track info item, then turns the device while the lookup runs and the screen's playlist manager
     * still loads its list, and lets the lookup finish; returns the dialog the re-created screen shows.
     */
    static Dialog trackInfoAcrossRotation(final ActivityController<? extends Activity> controller, final int row) {
        final List<Runnable> lookups = new ArrayList<>();
        // The lookup is queued, not run, so it is still pending when the screen is re-created.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        controller.get().onContextItemSelected(contextItem(6, row));
        // The new screen reads this preferences file, named after the screen class. commit writes
        // it before the re-creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("fast.iraqian." + controller.get().getClass()
                .getSimpleName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // the platform restores a screen's managed dialogs on the new screen; Robolectric's activity keeps none:
        controller.get().showDialog(3);
        // Runs only after re-creation, so the result reaches the new screen.
        lookups.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A context menu item as the screens add them: the group names the action, the id the list row. */
    static android.view.MenuItem contextItem(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Taps a list row with the view its adapter shows there. */
    static void tapRow(final ListView list, final int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Taps the screen's list row and hands the service starts the tap requested to the service. */
    static void play(final ListActivity screen, final Service service, final int row) {
        tapRow(screen.getListView(), row);
        runStarts(service);
    }

    /** Taps the view and hands the service starts the tap requested to the service. */
    static void tap(final Activity screen, final Service service, final int id) {
        screen.findViewById(id).performClick();
        runStarts(service);
    }

    /** Picks the options menu item and hands the service starts it requested to the service. */
    static void option(final Activity screen, final Service service, final int id) {
        shadowOf(screen).clickMenuItem(id);
        runStarts(service);
    }

    /** The screen's options menu, created and prepared as before it is shown. */
    static MenuBuilder optionsMenu(final SherlockListActivity screen) {
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The context menu the screen builds for a long press on the list row. */
    static ContextMenuBuilder contextMenu(final ListActivity screen, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row is both the position and the id; no target view is given.
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /**
     * Picks the row's ringtone, notification and alarm sound items with storage mounted, checks that each asks the
     * ringtone service for its own sound type, in that order, and returns those start intents.
     */
    static List<Intent> setEverySound(final Activity screen, final Service service, final int row) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Groups 1, 2 and 3 are the ringtone, notification and alarm items, in the order checked
        // below.
        for (int group = 1; group <= 3; group++) {
            screen.onContextItemSelected(contextItem(group, row));
        }
        // The ringtone service is not among the given services, so its starts come back as others.
        // Any other start breaks the count of 3.
        final List<Intent> starts = runStarts(service);
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        assertEquals(3, starts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(SetRingtoneService.class.getName(), starts.get(i).getComponent().getClassName());
            // A missing extra gives -1, which matches no type.
            assertEquals(types[i], starts.get(i).getIntExtra("fast.iraqian.SetRingtoneService.RINGTONE_TYPE", -1));
        }
        return starts;
    }

    /** Drags the seek bar to the position as a user would, and lets the main thread run what that posted. */
    static void seek(final Activity screen, final int positionMs) {
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; the bar's own progress is left
        // unchanged. The progress is taken as milliseconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, positionMs, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run in steps of the given length, so the screen's repeating timers keep their pace. */
    static void elapse(final int millis, final int stepMillis) {
        // Rounds up to whole steps: 1000 ms in steps of 300 runs 4 steps, 1200 ms.
        for (int t = 0; t < millis; t += stepMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
    }

    /** The text the screen shows in the view. */
    static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text the latest dialog shows in the view. */
    static String dialogText(final int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The text of the share the screen started last. */
    static String sharedText(final Activity screen) {
        // Takes the intent off the started list. The call fails if the screen started nothing.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The drawable resource the indicator image shows. */
    static int indicator(final Activity screen, final int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The drawable resource the screen's background image was decoded from. */
    static int backgroundImage(final Activity screen) {
        return shadowOf(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.background_image)).getDrawable())
                .getBitmap()).getCreatedFromResId();
    }
}
