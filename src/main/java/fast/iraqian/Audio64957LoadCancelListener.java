package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling Audio64957's "getting track info" dialog stops the pending lookup and closes it.
 */
final class Audio64957LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio64957 activity;

    Audio64957LoadCancelListener(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // With no task pending, nothing is reset and removeDialog is not called.
        if (activity.infoTask != null) {
            // cancel(true) allows the running lookup to be interrupted.
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
