package com.pritarex.annoyingsounds;

/**
 * When InterstitialHelperBase runs the action waiting on an interstitial.
 */
public final class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_CLOSE = 2;
    public static final int RUN_ON_CLOSE_OR_FAIL = 3;

    private AdState() {
    }
}
