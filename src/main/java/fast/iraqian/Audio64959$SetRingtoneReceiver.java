package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives messages following the setting of a ringtone. */
public class Audio64959$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio64959	activity;

	public Audio64959$SetRingtoneReceiver(Audio64959 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Receives broadcasts from the SetRingtoneService; no action is taken.
	 * 
	 * @param context The broadcast Context.
	 * @param intent The broadcast Intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions are matched, but neither changes the UI.
		String action = intent.getAction();
		if ("fast.iraqian.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("fast.iraqian.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
