package fast.iraqian;

import android.view.View;

// Toggles visibility of the current time view on each run, making it blink.

final class VisibilityToggler implements Runnable {

    final Audio64948 audio;

    VisibilityToggler(final Audio64948 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Each run flips blinkOn, so repeated runs alternate visible and invisible.
        if (audio.timeCurrent != null) {
            if (audio.blinkOn) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }
            audio.blinkOn = !audio.blinkOn;
        }
    }

}
