package com.mivorio.dev137436.app448507;

import android.os.Handler;

/**
 * Runs a toggle every delayMillis while running is set. The caller posts blinkRunnable to start
 * and removes it and clears running to stop.
 */
public class Blinker {

    final Handler handler = new Handler();
    final Runnable blinkRunnable;
    boolean running;
    long delayMillis = 500;

    public Blinker(final Runnable toggle) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
