/*
 * Receives SetRingtoneService's result broadcasts for Audio65140; the two actions it matches,
 * ringtone set and error, are recognised and take no action in the activity.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio65140$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio65140 activity;
	
	public Audio65140$SetRingtoneReceiver(Audio65140 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("fast.iraqian.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("fast.iraqian.SetRingtoneService.ERROR".equals(action))
		{
		}
	}		
}
