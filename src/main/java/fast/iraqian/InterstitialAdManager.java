package fast.iraqian;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads an interstitial and shows it before a started task, which then runs once the
 * interstitial has closed. A failed load is tried again when the next task starts.
 */
final class InterstitialAdManager extends InterstitialHelperBase {

    /** The loaded or loading interstitial, null once it failed or closed. */
    InterstitialAd interstitial;
    private final Context context;
    private boolean loading;
    private boolean retry;
    private Runnable afterAd;

    InterstitialAdManager(final Context context) {
        this.context = context;
        // Loading starts at once, so an interstitial may be ready by the first task.
        load();
    }

    private void load() {
        loading = true;
        interstitial = new InterstitialAd(context);
        interstitial.setAdListener(new InterstitialAdListener(this));
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    void finishLoading() {
        loading = false;
    }

    void retryLoad() {
        retry = true;
    }

    /** Runs the task now, or after the interstitial shown first when one is loaded. */
    void runAfterAd(final Activity activity, final Runnable task) {
        // The task waits in afterAd until resumeAfterAd. A second call while one shows replaces
        // the waiting task.
        if (interstitial != null && interstitial.isLoaded()) {
            afterAd = task;
            pendingContext = activity;
            shouldShow = true;
            interstitial.show();
        } else {
            task.run();
            // A failed load is retried only after the task has run, and never while another load
            // is running.
            if (retry && !loading) {
                retry = false;
                load();
            }
        }
    }

    /** Runs the task held while the interstitial showed. */
    void resumeAfterAd() {
        final Runnable task = afterAd;
        // Cleared before running, so a task that starts another task is not itself run twice.
        afterAd = null;
        if (task != null) {
            task.run();
        }
    }
}
