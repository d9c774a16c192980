/*
 * On cancel of the dialog it is attached to, it cancels the running info task, interrupting it if
 * it is running. It then clears the task and the pending item and removes dialog 3.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64953LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio64953 activity;

    Audio64953LoadCancelListener(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        // With no task pending, the cancel changes nothing, and dialog 3 is not removed.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
