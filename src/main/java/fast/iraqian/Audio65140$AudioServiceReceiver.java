/*
 * Mirrors the audio service's broadcasts onto Audio65140's controls, but only while the service
 * plays this activity's playlist; broadcasts about any other playlist are dropped. State changes
 * set the play/pause buttons, seek bar and blinking time, then redraw the list. Position,
 * now-playing text and error broadcasts update the seek bar, time label or title line.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

//*
//**	Receives broadcasts to notify activity
//**
public class Audio65140$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio65140 activity;
	
	public Audio65140$AudioServiceReceiver(Audio65140 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (activity.isPlayingPlaylist())
		{
			if ("fast.iraqian.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("fast.iraqian.extra.STATE");
				intent.getIntExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws if the STATE extra is missing or names no constant,
				// so the sender must always include a valid state name.
				switch (PlayerState.valueOf(state))
				{
					case Stopped:
						Audio65140.resetSeekBar(activity);
						activity.updatePlayPauseButtons(false);
						Audio65140.stopProgressBlink(activity);
						// On stop the title is blanked unless it already shows the "no track"
						// text, which is left in place.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing title, the pause button and a
					// zeroed bar and time, and stops any blinking left from a pause.
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						Audio65140.stopProgressBlink(activity);
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						Audio65140.stopProgressBlink(activity);
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						Audio65140.startProgressBlink(activity);
						break;
					default:
						break;
				}				
				// The list is redrawn after every state broadcast, whatever the state was.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("fast.iraqian.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("fast.iraqian.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String stationLabel = intent.getStringExtra("fast.iraqian.extra.NOW_PLAYING_TEXT");
				// An empty text shows the "no track" placeholder. A non-empty one is replaced by
				// an empty title when the service is stopped and the current title is set and
				// differs from the placeholder.
				if (stationLabel == null || stationLabel.length() == 0)
				{
					stationLabel = activity.getString(R.string.no_track);
				}
				else
				{
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
					{
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							stationLabel = "";
						}
					}
				}					
				activity.setTrackTitle(stationLabel);
			}
			else if ("fast.iraqian.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("fast.iraqian.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title unchanged.
				String message = intent.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
				if (message != null)
				{
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
