package fast.iraqian;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's toggle runnable over and over on the main thread, making the current time
 * blink while playback is paused.
 */
final class ProgressTimer implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;

    ProgressTimer(final Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts blinking; a timer already running starts over. */
    void start() {
        // Removing the pending post first keeps a single chain, so calling start twice never
        // doubles the blink rate.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    /** Stops blinking; the caller makes the time visible again. */
    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        toggle.run();
        // Reposts after each toggle: 500 ms hidden, then 500 ms shown, one blink a second.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
