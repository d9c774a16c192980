// Stand-in for Google Play Services Ads (com.google.android.gms.ads), which no registry here serves.
// Only what the app's own ad classes call; see InterstitialAd: it never fills.
package com.google.android.gms.ads;

/** Receives an ad's events; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() { }

    public void onAdFailedToLoad(final int errorCode) { }

    public void onAdClosed() { }
}
