/*
 * A broadcast receiver whose onReceive is empty, so every intent delivered to it is dropped with
 * no effect.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio64957$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Never assigned; onReceive does nothing.
     */
    Audio64957 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
