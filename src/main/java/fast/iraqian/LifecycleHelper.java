package fast.iraqian;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * App-wide hooks that every audio screen calls from its lifecycle callbacks.
 */
final class LifecycleHelper {

    /**
     * The adapters are asked in this order; the first one that shows a banner ends the search.
     */
    private static final BannerAdapter[] BANNERS = {
        new NoAdsBannerA(), new NoAdsBannerB(), new NoAdsBannerC(), new NoAdsBannerD(), new NoAdsBannerE()
    };

    /** The interstitials shown before a started task; made by the first task. */
    static InterstitialAdManager interstitials;

    private LifecycleHelper() { }

    /** Offers the screen's content layout to the banner adapters, in order, until one shows a banner. */
    static void onCreate(final Activity activity, final LinearLayout contentLayout) {
        for (final BannerAdapter banner : BANNERS) {
            // A false result passes the layout on to the next adapter. If none shows a banner, the
            // screen has none.
            if (banner.showBanner(activity, contentLayout, AdSlot.BOTTOM)) return;
        }
    }

    static void onStart(final Activity activity) { }

    static void onResume(final Activity activity) { }

    static void onPause(final Activity activity) { }

    static void onStop(final Activity activity) { }

    static void onDestroy(final Activity activity) { }

    static void onRestart() { }

    static void onBackPressed(final Activity activity) { }

    static void ensureReady() { }

    /** Runs the task once no interstitial is showing. */
    static void startTask(final Activity activity, final LaunchTask task) {
        // Made lazily from the application context, so the static field never holds on to the
        // activity that started the first task.
        if (interstitials == null) {
            interstitials = new InterstitialAdManager(activity.getApplicationContext());
        }
        interstitials.runAfterAd(activity, task);
    }
}
