/*
 * Forwards interstitial ad events to InterstitialAdManager and to the static state in
 * InterstitialHelperBase. Whether loading succeeds or fails, the manager's loading phase ends; a
 * failure also drops the ad and asks for a retry. Closing the ad reloads it, may restart a pending
 * item through AudioService, clears the pending context and finally lets the manager resume.
 */
package fast.iraqian;

import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {

    final InterstitialAdManager manager;

    InterstitialAdListener(final InterstitialAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdLoaded() {
        manager.finishLoading();
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        // The error code is not used; the manager is told loading ended
        // before the ad is dropped and a reload is requested.
        manager.finishLoading();
        manager.interstitial = null;
        manager.retryLoad();
    }

    @Override
    public void onAdClosed() {
        manager.interstitial = null;
        final var ctx = InterstitialHelperBase.pendingContext;
        // This branch runs only when a context was stored and showing is still enabled.
        if (ctx != null && InterstitialHelperBase.shouldShow) {
            InterstitialHelperBase.reload(ctx);
            if (InterstitialHelperBase.pendingItem != null) {
                // The pending item travels as an extra, and the field is cleared afterwards so it
                // is sent only once.
                final var intent = new Intent("fast.iraqian.audio.action.PLAY_IF_PAUSED", null, ctx, AudioService.class);
                intent.putExtra("fast.iraqian.extra.AUDIO_ITEM", InterstitialHelperBase.pendingItem);
                ctx.startService(intent);
                InterstitialHelperBase.pendingItem = null;
            } else {
                InterstitialHelperBase.pendingPlay = false;
            }
        }
        // The context is cleared on every close, whether or not the branch above ran.
        InterstitialHelperBase.pendingContext = null;
        manager.resumeAfterAd();
    }

}
