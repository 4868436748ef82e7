package com.mivorio.dev137436.app448507;

import android.os.SystemClock;

/**
 * Keeps the moment from which the next interstitial is counted.
 */
public final class InterstitialScheduler {

    static long lastReset = SystemClock.elapsedRealtime();

    private InterstitialScheduler() {
    }

    public static void reset() {
        lastReset = SystemClock.elapsedRealtime();
    }
}
