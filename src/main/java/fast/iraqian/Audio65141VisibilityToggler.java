/*
 * Each run flips the current-time view between visible and invisible, so posting it repeatedly
 * makes the view blink. blinkOn decides what this run shows and is inverted afterwards.
 */
package fast.iraqian;

import android.view.View;

final class Audio65141VisibilityToggler implements Runnable {
    final Audio65141 player;

    Audio65141VisibilityToggler(Audio65141 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // With no view nothing happens, and blinkOn keeps its value.
        if (this.player.currentTimeView != null) {
            if (this.player.blinkOn) {
                this.player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the layout keeps its space.
                this.player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.player.blinkOn = !this.player.blinkOn;
        }
    }
}
