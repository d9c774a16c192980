package fast.iraqian;

import android.content.Context;

/**
 * What an interstitial leaves to be done when it closes (read by InterstitialAdListener).
 */
class InterstitialHelperBase {

    /** The screen the interstitial shows over; set while one shows. */
    static Context pendingContext;
    /** Whether a new interstitial is loaded once the shown one closes. */
    static boolean shouldShow;
    /** The track paused for the interstitial, resumed when it closes. */
    static AudioItem pendingItem;
    /** Whether playback waits for the interstitial to close. */
    static boolean pendingPlay;

    /** Loads the next interstitial with a new manager, which takes the tasks started from now on. */
    static void reload(final Context context) {
        // The application context keeps the new manager from holding on to the screen.
        LifecycleHelper.interstitials = new InterstitialAdManager(context.getApplicationContext());
    }
}
