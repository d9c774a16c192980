package fast.iraqian;

import android.content.DialogInterface;

/**
 * Any button click clears showingTrackInfo, whatever the button.
 */
final class DialogClickListenerAlt implements DialogInterface.OnClickListener {
    final Audio64953 activity;

    DialogClickListenerAlt(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        this.activity.showingTrackInfo = false;
    }
}
