// Stand-in for Google Play Services Ads (com.google.android.gms.ads), which no registry here serves.
// Only what the app's own ad classes call. It NEVER FILLS: every load fails with ERROR_CODE_NO_FILL,
// so no interstitial is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad; this stand-in never has one to show. */
public final class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(final Context context) { }

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    /** Reports at once that no ad filled the request. */
    public void loadAd(final AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /**
     * Always false here; real ads report loaded ones.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() { }
}
