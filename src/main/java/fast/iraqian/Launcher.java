/*
 * Shows the launcher_labels strings as a list and, on a tap, starts the screen whose class name is
 * at the same position in launcher_classes.
 */
package fast.iraqian;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: lists the audio screens and opens the one tapped.
 */
public final class Launcher extends SherlockListActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_labels)));
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
        // The two arrays are matched only by position, so they must keep the same order and
        // length. The tapped label is passed along with the class name.
        ActivityLauncher.launchByClassName(this, getResources().getStringArray(R.array.launcher_classes)[position],
                getResources().getStringArray(R.array.launcher_labels)[position]);
    }
}
