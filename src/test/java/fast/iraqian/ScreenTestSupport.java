package fast.iraqian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the screen tests share: opening a screen from the launcher, and the device's and the platform's
 * parts (media info of bundled files, binding and starting services).
 */
final class ScreenTestSupport {

    private ScreenTestSupport() { }

    /** Starts the launcher, taps the screen's row and builds the screen from the intent the tap started. */
    static <T extends Activity> ActivityController<T> launch(final Class<T> screen) {
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        final ListView list = launcher.getListView();
        final int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(screen.getSimpleName());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * Registers every bundled file of the asset folder with the media player, as a device would decode it.
     * A device knows a descriptor by the file region it opens, so data sources are named by their place in the apk.
     */
    static void registerAssets(final String folder, final int durationMs) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (final String name : assets.list(folder)) {
            try (AssetFileDescriptor afd = assets.openFd(folder + "/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
    }

    /** Creates the service as the first bind would, and hands its binder to every bind of its class. */
    static <S extends Service> S bindable(final Class<S> service) {
        final Application app = RuntimeEnvironment.getApplication();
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
        int startId = 0;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("fast.iraqian.audio.action.START".equals(intent.getAction())) continue;
            Service target = null;
            for (final Service service : services) {
                if (service.getClass().getName().equals(intent.getComponent().getClassName())) target = service;
            }
            if (target != null) {
                target.onStartCommand(intent, 0, ++startId);
            } else {
                others.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return others;
    }

    /** Picks the row's track info item, lets the lookup run at once, and returns the dialog it opens. */
    static Dialog trackInfo(final Activity screen, final int row) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.onContextItemSelected(contextItem(6, row));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** A context menu item as the screens add them: the group names the action, the id the list row. */
    static android.view.MenuItem contextItem(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }
}
