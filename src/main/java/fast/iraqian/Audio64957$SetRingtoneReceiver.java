/*
 * Receives SetRingtoneService results: success and error are told apart by action, but both
 * branches are empty, so neither one changes the screen.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio64957$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio64957 activity;

    public Audio64957$SetRingtoneReceiver(Audio64957 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("fast.iraqian.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if("fast.iraqian.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
