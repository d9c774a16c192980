package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives AudioCacheService broadcasts. */
public class Audio64959$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Never assigned here, and onReceive does nothing with it.
	 */
	Audio64959 activity;

	/**
	 * Receives broadcasts from AudioCacheService; no action is taken.
	 * 
	 * @param context The application context.
	 * @param intent The Intent describing the operation and the current status.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
