package fast.iraqian;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears showingTrackInfo.
 */
final class DialogCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Audio64953 activity;

    DialogCancelListenerAlt(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        this.activity.showingTrackInfo = false;
    }
}
