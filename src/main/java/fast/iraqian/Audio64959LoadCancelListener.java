package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling Audio64959's "getting track info" dialog stops the pending lookup and closes it.
 */
final class Audio64959LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio64959 activity;

    Audio64959LoadCancelListener(final Audio64959 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // With no task pending, nothing is reset and removeDialog is not called.
        if (activity.pendingTask != null) {
            // cancel(true) allows the running lookup to be interrupted.
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
