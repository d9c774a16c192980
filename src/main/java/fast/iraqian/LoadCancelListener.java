/*
 * When the dialog this listener is attached to is cancelled, it cancels the pending task,
 * interrupting it if it is running. It then clears the task and the pending item and removes
 * dialog 3.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio64948 activity;

    LoadCancelListener(Audio64948 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        // With no pending task, the cancel leaves everything, including dialog 3, as it is.
        if (this.activity.pendingTask != null) {
            this.activity.pendingTask.cancel(true);
            this.activity.pendingTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
