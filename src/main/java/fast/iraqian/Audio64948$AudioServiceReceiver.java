/*
 * Relays the player service's broadcasts to the activity's controls, title and list, but only
 * while the service is playing the activity's own playlist. Broadcasts about any other playlist
 * are ignored. A state change switches the play and pause buttons, the seek bar, the time display
 * and its blinking, and then redraws the list. Position, now-playing text and error broadcasts
 * update only the seek bar and the title text.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio64948$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The receiver reads and writes this activity's package-private fields, such as seekBar,
     * statusText and audioService, directly.
     */
    final Audio64948 activity;

    /**
     * Constructs a new instance of the receiver.
     * 
     * @param activity the activity to update.
     */
    public Audio64948$AudioServiceReceiver(Audio64948 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingOurPlaylist()) {
            if ("fast.iraqian.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fast.iraqian.extra.STATE");
                // The extra must hold a PlayerState name; valueOf throws on a missing or unknown
                // one.
                PlayerState state = PlayerState.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared: show its title when the service is bound,
                    // show the pause button, stop any blinking, and start the bar and time from
                    // zero.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(
                                    activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.showCurrentTime();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    // Stopped clears the title, except that the no_track text is left in place.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.showCurrentTime();
                        if (activity.statusText != null) {
                            if (!activity.statusText.equals(
                                    activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        }
                        break;
                    // Paused keeps the position and makes the current time blink.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlinking();
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.showCurrentTime();
                        break;
                }
                // The adapter rebuilds its rows after every state change.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fast.iraqian.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // An absent position extra reads as 0, which moves the bar back to the start.
                    int position = intent.getIntExtra("fast.iraqian.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String timeCurrentText = TimeFormatter.format(position);
                    activity.setTimeCurrent(timeCurrentText);
                }
            } else if ("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fast.iraqian.extra.NOW_PLAYING_TEXT");
                String titleText;
                // Empty or missing text shows no_track. Otherwise, while the service is stopped
                // and the title shows something other than no_track, the title is blanked, as in
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    titleText = activity.getString(R.string.no_track);
                } else {
                    boolean stopped = activity.audioService != null
                            ? activity.audioService.getState() == PlayerState.Stopped : false;
                    if (stopped && activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        titleText = "";
                    } else {
                        titleText = nowPlayingText;
                    }
                }
                activity.setTrackTitle(titleText);
            } else if ("fast.iraqian.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fast.iraqian.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String message = intent.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
