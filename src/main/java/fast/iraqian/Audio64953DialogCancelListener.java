/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64953DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio64953 activity;

    Audio64953DialogCancelListener(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        this.activity.showingTrackInfo = false;
    }
}
