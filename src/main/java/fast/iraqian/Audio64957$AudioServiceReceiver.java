/*
 * Copies AudioService broadcasts onto the activity's controls. State changes switch the play and
 * pause buttons, reset or blink the current time, and redraw the list. Position updates move the
 * seek bar, text updates set the title, and errors show their message. Every broadcast is ignored
 * unless the bound service is playing the activity's own playlist, so a service busy with another
 * list leaves this screen alone. The receiver writes straight into the activity it was built with,
 * which it gets from onStart.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio64957$AudioServiceReceiver extends BroadcastReceiver {
    final Audio64957 activity;

    public Audio64957$AudioServiceReceiver(Audio64957 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false when the service is unbound or holds a different playlist, so
        // each action below is dropped in those cases.
        if(this.activity.isPlayingPlaylist()) {
            if("fast.iraqian.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("fast.iraqian.extra.STATE");
                intent.getIntExtra("fast.iraqian.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws NullPointerException when the STATE extra is missing,
                // and IllegalArgumentException for a name with no matching constant.
                switch(PlayerState.valueOf(state)) {
                    // A new track is being prepared: take the title from the service, show the
                    // pause button, and reset the seek bar and time to zero before any position
                    // broadcast arrives.
                    case Preparing: {
                        if(this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }

                        this.activity.updatePlayPauseButtons(true);
                        this.activity.showCurrentTime();
                        if(this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setTimeCurrent("0:00");
                        break;
                    }
                    case Playing: {
                        this.activity.refreshPlaybackUi();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.showCurrentTime();
                        break;
                    }
                    // Shows the play button and starts the progress timer, which blinks the
                    // current time until showCurrentTime stops it on the next Preparing, Playing
                    // or Stopped state.
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startTimeBlinking();
                        break;
                    }
                    case Stopped: {
                        this.activity.resetProgress();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.showCurrentTime();
                        // The title is blanked only when it is not already the no-track text, so a
                        // stopped player with nothing loaded keeps that message.
                        if(this.activity.statusText != null
                                && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The adapter is told to redraw after every state change, so its rows are rebuilt
                // from the playlist's new state.
                BaseAdapter list_adapter = (BaseAdapter)this.activity.getListAdapter();
                if(list_adapter != null) {
                    list_adapter.notifyDataSetChanged();
                }
            }
            else if("fast.iraqian.broadcast.POSITION_CHANGED".equals(action)) {
                if(this.activity.seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start and shows the
                    // formatted zero time.
                    int position = intent.getIntExtra("fast.iraqian.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if("fast.iraqian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("fast.iraqian.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title is not already the no-track string,
                // which matches the Stopped branch above.
                if(text != null && text.length() != 0) {
                    if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped
                            && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = this.activity.getString(R.string.no_track);
                }

                this.activity.setTrackTitle(text);
            }
            else if(!"fast.iraqian.broadcast.TRACK_CHANGED".equals(action)
                    && "fast.iraqian.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but has no effect here; only ERROR
                // reaches this line, and a missing message leaves the title unchanged.
                String message = intent.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
                if(message != null) {
                    this.activity.setTrackTitle(message);
                }
            }
        }
    }
}
