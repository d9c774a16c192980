/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to gets
 * cancelled.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio64948 activity;

    DialogCancelListener(Audio64948 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        this.activity.showingTrackInfo = false;
    }
}
