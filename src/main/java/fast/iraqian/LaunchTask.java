package fast.iraqian;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity once LifecycleHelper lets the queued launch run.
 */
final class LaunchTask implements Runnable {

    private final Activity source;
    private final Intent intent;

    LaunchTask(final Activity source, final Intent intent) {
        this.source = source;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Starting from the source activity keeps the new screen in its task. The activity is held
        // until run.
        source.startActivity(intent);
    }
}
