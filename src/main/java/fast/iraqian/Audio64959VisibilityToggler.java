package fast.iraqian;

import android.view.View;

/**
 * Toggles Audio64959's current time on each run, making it blink while playback is paused.
 */
final class Audio64959VisibilityToggler implements Runnable {

    final Audio64959 audio;

    Audio64959VisibilityToggler(final Audio64959 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // No view means no flip, so the blink phase holds until the view exists.
        if (audio.currentTimeView != null) {
            audio.currentTimeView.setVisibility(audio.blinkOn ? View.VISIBLE : View.INVISIBLE);
            audio.blinkOn = !audio.blinkOn;
        }
    }
}
