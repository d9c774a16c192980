package fast.iraqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    /** A screen that builds dialog 0 as the audio screens do. */
    public static final class Screen extends SherlockListActivity {
        @Override
        protected Dialog onCreateDialog(final int id) {
            return id == 0 ? AboutDialogs.createAboutDialog(this) : null;
        }
    }

    private static boolean select(final Screen screen, final int id) {
        return ThemeUtils.handleOptionsItem(screen, new ActionMenuItem(screen, 0, id, 0, 0, ""));
    }

    @Test
    public void aboutShowsDialogZero() {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(select(screen, R.id.about));
        assertEquals(Integer.valueOf(0), shadowOf(screen).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeLeavesTheScreenAndOtherItemsFallThrough() {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(select(screen, R.id.stop));
        assertFalse(screen.isFinishing());
        assertTrue(select(screen, android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
