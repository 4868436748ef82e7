/*
 * Stand-in for an ad network's interstitial, which is not rebuilt here: it never has an ad
 * loaded, so showAd runs the pending action at once and reports that no ad was shown.
 */
package com.mivorio.dev137436.app448507;

import android.app.Activity;
import android.os.SystemClock;

public class NoAdInterstitialHelper extends InterstitialHelperBase {

    /**
     * The least time between two interstitials, counted from InterstitialScheduler's mark.
     */
    static final long MIN_INTERVAL_MILLIS = 60000;

    @Override
    protected int getState() {
        return ActionTiming.ON_FINISH;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return isLoaded() && SystemClock.elapsedRealtime() - InterstitialScheduler.lastReset >= MIN_INTERVAL_MILLIS;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean show(Activity activity) {
        return canShow(activity);
    }

    @Override
    protected void load() {
    }
}
