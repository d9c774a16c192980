/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog this listener is
 * attached to is clicked.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64953DialogClickListener implements DialogInterface.OnClickListener {
    final Audio64953 activity;

    Audio64953DialogClickListener(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        this.activity.showingTrackInfo = false;
    }
}
