package fast.iraqian;

/**
 * Toggles the elapsed-time view between visible and invisible each time it runs.
 */
final class Audio65141VisibilityToggler implements Runnable {
    final Audio65141 player;

    Audio65141VisibilityToggler(Audio65141 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (this.player.currentTimeView != null) {
            if (this.player.autoStart) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the layout keeps its space.
                this.player.currentTimeView.setVisibility(0);
            } else {
                this.player.currentTimeView.setVisibility(4);
            }
            this.player.autoStart = !this.player.autoStart;
        }
    }
}
