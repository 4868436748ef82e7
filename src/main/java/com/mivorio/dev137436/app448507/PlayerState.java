package com.mivorio.dev137436.app448507;

import android.app.Activity;

/**
 * Told which of the app's screens stopped last.
 */
public final class PlayerState {

    static String lastStoppedActivity;

    private PlayerState() {
    }

    public static void onActivityStopped(Activity activity) {
        lastStoppedActivity = activity.getClass().getName();
    }
}
