package com.mivorio.dev137436.app448507;

/**
 * When InterstitialHelperBase runs the caller's pending action, as returned by getState().
 */
public final class ActionTiming {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_FINISH = 3;

    private ActionTiming() {
    }
}
