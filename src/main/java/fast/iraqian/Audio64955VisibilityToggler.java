/*
 * Each run shows or hides the current-time view according to blinkVisible and then flips the flag,
 * so repeated runs make the view blink. With no view, the flag stays unchanged.
 */
package fast.iraqian;

import android.view.View;

final class Audio64955VisibilityToggler implements Runnable {

    final Audio64955 audio;

    Audio64955VisibilityToggler(Audio64955 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.timeCurrentView != null) {
            if (this.audio.blinkVisible)
                this.audio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                this.audio.timeCurrentView.setVisibility(View.INVISIBLE);

            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
