/*
 * Restores a saved vertical scroll offset: when run, it scrolls the given ScrollView to the
 * player's scrollY with x held at 0.
 */
package fast.iraqian;

import android.widget.ScrollView;

final class Audio65140ScrollToPositionRunnable implements Runnable {
    final Audio65140 player;
    final ScrollView scrollView;

    Audio65140ScrollToPositionRunnable(Audio65140 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.player.scrollY);
    }
}
