package com.pritarex.annoyingsounds;

import android.app.Activity;
import android.widget.LinearLayout;

import standin.ads.AdView;

/**
 * Ads of the app through the stand-in ad network (stubs/standin/ads): a banner in a screen's ad
 * layout and one interstitial helper for the whole app.
 */
public final class AdManager {
    /**
     * The AdState the interstitial helper runs its pending action by.
     */
    static int interstitialState = AdState.RUN_ON_CLOSE_OR_FAIL;
    static InterstitialHelperBase interstitialHelper;
    private static AdView banner;

    private AdManager() {
    }

    /**
     * Puts a banner into adLayout and readies the interstitial; the helper's receiver keeps track
     * of paused audio.
     */
    static void loadAds(Activity activity, LinearLayout adLayout) {
        if(adLayout != null) {
            banner = new AdView(activity);
            adLayout.removeAllViews();
            adLayout.addView(banner);
            banner.loadAd();
        }
        if(interstitialHelper == null) {
            interstitialHelper = new StandInInterstitialHelper();
            InterstitialHelperBase.appContext = activity.getApplicationContext();
            InterstitialHelperBase.registerReceiver(InterstitialHelperBase.appContext);
        }
        interstitialHelper.onStart(activity);
    }

    /**
     * A new banner ad in place of the one shown.
     */
    static void refresh() {
        if(banner != null) {
            banner.loadAd();
        }
    }

    /**
     * Drops the banner of a screen that stops, so it does not outlive its screen.
     */
    static void onActivityStop(Activity activity) {
        if((banner != null) && (banner.getContext() == activity)) {
            banner = null;
        }
    }

    /**
     * Once an interstitial is done with, the next one is loaded.
     */
    static void onInterstitialFinished() {
        if((interstitialHelper != null) && !interstitialHelper.isLoaded()) {
            interstitialHelper.onStart(null);
        }
    }
}
