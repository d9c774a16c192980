/*
 * Turns player-service broadcasts into updates of the owning activity's track title, play and
 * pause buttons, seek bar, time display and list rows. Every action is ignored unless the
 * activity's playlist is the one the service currently holds, so broadcasts about another playlist
 * leave this screen untouched. A state change picks a UI treatment for each PlayerState and then
 * redraws the list so the row marking follows. Position, now-playing text and error broadcasts
 * each touch only their own widgets.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Handles player service broadcasts. */
public class Audio64959$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Set once in the constructor; every branch reads and writes the activity's package-visible
	 * fields and helpers through it.
	 */
	final Audio64959	activity;

	public Audio64959$AudioServiceReceiver(Audio64959 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Updates the UI in response to a broadcast from the player service.
	 * 
	 * @param context The broadcast Context.
	 * @param intent The broadcast Intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This gates all actions: isPlayingPlaylist is true only when the service exists and holds
		// the same playlist as the activity.
		if (activity.isPlayingPlaylist()) {
			if ("fast.iraqian.broadcast.STATE_CHANGED".equals(action)) {
				// Update all relevant UI fields.
				PlayerState state = PlayerState.valueOf(intent.getStringExtra("fast.iraqian.extra.STATE"));
				intent.getIntExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
				// Preparing, Stopped, Playing and Paused each get their own treatment; any other
				// state only reaches the list redraw below.
				switch (state) {
					// A new track resets progress to zero and shows the buttons as started, and
					// showCurrentTime ends any pause blinking.
					case Preparing: // new track now playing
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						activity.showCurrentTime();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					// The title is cleared only when it differs from the no-track placeholder, so
					// that placeholder stays visible after a stop.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayButtons(false);
						activity.showCurrentTime();
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayButtons(true);
						activity.showCurrentTime();
						break;
					// Paused blinks the time instead of calling showCurrentTime, which would stop
					// the blinking.
					case Paused:
						activity.updatePlayButtons(false);
						activity.startTimeBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change; the cast expects the list adapter
				// to be a BaseAdapter.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fast.iraqian.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is missing; a value of 65000 sets
					// the bar to 65000 and the time text to TimeFormatter's rendering of 65000.
					int position = intent.getIntExtra("fast.iraqian.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("fast.iraqian.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the no-track string; non-empty text is blanked when
				// the service has stopped and the current title is not already the placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)
							&& (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			} else if ("fast.iraqian.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("fast.iraqian.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the current title unchanged.
				String msg = intent.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
				if (msg != null) {
					activity.setTrackTitle(msg);
				}
			}
		}
	}

}
