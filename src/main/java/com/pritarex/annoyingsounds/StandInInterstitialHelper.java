/*
 * Adapts the InterstitialAd of standin.ads to InterstitialHelperBase. Its listener forwards a
 * close to the base's onAdClosed and a failed show to onAdFailed, and onStart loads an ad whenever
 * none is loaded.
 */
package com.pritarex.annoyingsounds;

import android.app.Activity;

import standin.ads.InterstitialAd;

/**
 * Interstitials of the stand-in ad network (stubs/standin/ads).
 */
class StandInInterstitialHelper extends InterstitialHelperBase {
    /**
     * One ad object lives as long as the helper, and the listener set in the constructor is its
     * only way back to the helper.
     */
    private final InterstitialAd interstitial = new InterstitialAd();

    StandInInterstitialHelper() {
        interstitial.setListener(new InterstitialAd.Listener() {
            @Override
            public void onAdClosed() {
                // The qualified call reaches the helper's onAdClosed; an unqualified call would
                // resolve to this listener method and call itself.
                StandInInterstitialHelper.this.onAdClosed();
            }

            @Override
            public void onAdFailedToShow() {
                onAdFailed();
            }
        });
    }

    @Override
    protected int getState() {
        return AdManager.interstitialState;
    }

    @Override
    protected boolean canShow(Activity activity) {
        // An activity that is finishing can't show the ad.
        return enabled && !activity.isFinishing();
    }

    @Override
    protected boolean isLoaded() {
        return interstitial.isLoaded();
    }

    /**
     * Returns false when the ad can't be shown here; an ad that was not loaded fails through
     * onAdFailed.
     */
    @Override
    protected boolean show(Activity activity) {
        if(!canShow(activity)) {
            return false;
        }
        interstitial.show(activity);
        return true;
    }

    @Override
    protected void onStart(Activity activity) {
        if(!isLoaded()) {
            interstitial.load();
        }
    }
}
