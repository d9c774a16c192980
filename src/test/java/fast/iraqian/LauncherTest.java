/*
 * Starts the launcher screen under Robolectric and checks two things: its list holds eight rows
 * with Audio64948 first, and asking it to launch a class name that has no screen starts no
 * activity.
 */
package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheEightScreens() {
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        final ListView list = launcher.getListView();
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Audio64948", list.getAdapter().getItem(0));
    }

    @Test
    public void tapOnAMissingScreenLaunchesNothing() {
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The launch goes straight through ActivityLauncher rather than a row tap, so only the
        // name lookup is tested; the shadow's started-activity queue must stay empty.
        ActivityLauncher.launchByClassName(launcher, "NoSuchScreen", "none");
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
