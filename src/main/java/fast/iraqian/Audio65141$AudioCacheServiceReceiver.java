package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//*
//**	Receives broadcasts from the audio cache service
//*

public class Audio65141$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio65141 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
