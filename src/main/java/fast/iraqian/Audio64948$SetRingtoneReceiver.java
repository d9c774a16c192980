package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the ringtone service's result; it shows nothing for either action.
 */
public class Audio64948$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * A reference to the parent activity.
     */
    final Audio64948 activity;

    /**
     * Creates a new instance of the receiver, registered by the activity
     * when it starts.
     * 
     * @param activity the activity that uses the receiver.
     */
    public Audio64948$SetRingtoneReceiver(Audio64948 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The result of this check is not used.
        if (!"fast.iraqian.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "fast.iraqian.SetRingtoneService.ERROR".equals(action);
        }
    }
}
