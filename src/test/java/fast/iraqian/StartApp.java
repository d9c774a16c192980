/*
 * Prints what the app shows, with no assertions: it builds the Launcher, lists its entries, clicks
 * each one and builds the activity that click started, printing its title and the text of every
 * track row. AudioService is first made bindable through ScreenTestSupport so screens that bind
 * the player service can reach it. An entry whose click starts nothing is reported as "not
 * started" and skipped.
 */
package fast.iraqian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README): starts the launcher under Robolectric, prints its entries, opens each screen and
 * prints the screen's title and tracks. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The platform's part: a bind of the player service reaches the one service the app runs.
        ScreenTestSupport.bindable(AudioService.class);
        final Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        final ListView entries = launcher.getListView();
        System.out.println("Launcher shows " + entries.getAdapter().getCount() + " screens:");
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            System.out.println("  " + entries.getAdapter().getItem(i));
        }
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // The click passes no view and uses i as both position and id; getNextStartedActivity
            // then takes the intent it queued.
            entries.performItemClick(null, i, i);
            final Intent started = shadowOf(launcher).getNextStartedActivity();
            if (started == null) {
                System.out.println(entries.getAdapter().getItem(i) + ": not started");
                continue;
            }
            // The screen is built from the started intent itself, so it receives whatever extras
            // the launcher attached.
            final Activity screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
            System.out.println(entries.getAdapter().getItem(i) + ": started " + screen.getClass().getSimpleName()
                    + ", title \"" + screen.getTitle() + "\"");
            final ListView list = screen.findViewById(android.R.id.list);
            final ListAdapter tracks = list.getAdapter();
            // The null check lets a list with no adapter print no rows instead of failing.
            for (int t = 0; tracks != null && t < tracks.getCount(); t++) {
                System.out.println("    " + texts(tracks.getView(t, null, list)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(final Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth first, returning a TextView's text or joining the non-empty texts
     * of a group's children with " | ". A row holding texts "Song" and "3:07" gives "Song | 3:07";
     * any other view gives "".
     */
    private static String texts(final View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        final StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }
}
