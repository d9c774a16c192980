/*
 * A broadcast receiver with an activity field; its onReceive leaves every intent it gets
 * unhandled.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio64948$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio64948 audio;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
