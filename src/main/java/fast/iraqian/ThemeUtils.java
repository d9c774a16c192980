package fast.iraqian;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The audio screens' theme and action bar: the app has one theme (Theme.Sherlock), index 0.
 */
final class ThemeUtils {

    private ThemeUtils() { }

    /** The index of the screen's theme; there is only the one. */
    static int getThemeIndex(final Context context) {
        // The other methods take this index back but never read it.
        return 0;
    }

    /** Shows the logo when asked, and the home button as "up" when homeAsUp. */
    static void setupActionBar(final ActionBar actionBar, final boolean useLogo, final boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Styles the action bar in onCreate; the one theme needs nothing beyond Theme.Sherlock. */
    static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeIndex) { }

    /** Restyles the action bar in every onStart; the one theme needs nothing beyond Theme.Sherlock. */
    static void updateActionBar(final ActionBar actionBar, final int themeIndex) { }

    /** The title a share names when the track has no text of its own. */
    static String getAppTitle(final Context context, final int themeIndex) {
        // The same for every theme index.
        return context.getString(R.string.app_name);
    }

    /** The theme's home-as-up indicator, or null when the theme has none. */
    static TypedValue findThemeAttribute(final Activity activity) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true the value is followed to its final resource; false means the theme
        // defines no indicator.
        return activity.getTheme().resolveAttribute(com.actionbarsherlock.R.attr.homeAsUpIndicator, value, true)
                ? value : null;
    }

    /**
     * The options items no screen handles itself: home/up goes back to the launcher, About shows
     * dialog 0. False for any other item.
     */
    static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only finishes this screen; nothing new is started.
                activity.finish();
                return true;
            case R.id.about:
                // Dialog 0 is built by the screen's own onCreateDialog.
                activity.showDialog(0);
                return true;
            default:
                // False lets the screen or the framework handle the item.
                return false;
        }
    }
}
