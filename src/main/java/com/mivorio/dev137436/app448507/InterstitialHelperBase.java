/*
 * Base for interstitial ad helpers that tie an ad to a caller's action and use the subclass's
 * getState timing to decide whether that action runs before the ad, right after show, or when the
 * ad reports success or failure. showAd stores the action, and runPendingAction runs it at most
 * once by clearing it afterwards; each path that runs it also resets InterstitialScheduler. The
 * static fields and the single static receiver are shared by all helpers, and the receiver records
 * the current AudioItem when playback pauses while awaitingItem is set.
 */
package com.mivorio.dev137436.app448507;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static boolean playing;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context context;
    private static AudioServiceReceiver receiver;

    private Runnable pendingAction;

    boolean ready = true;

    final public boolean showAd(Activity activity, Runnable action) {
        pendingAction = action;
        // BEFORE_SHOW runs the action up front, so the later call below finds it already cleared.
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialScheduler.reset();
        }
        boolean show = show(activity);
        // The action stays pending only when the ad was shown and the timing is not AFTER_SHOW; a
        // failed show runs it now, whatever the timing.
        if (!(!show || getState() == ActionTiming.AFTER_SHOW)) {
            return show;
        }
        runPendingAction();
        InterstitialScheduler.reset();
        return show;
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean show(Activity activity);

    protected void onDismissed() {
    }

    protected abstract void load();

    protected final void handleFailure() {
        // Failure runs the action for ON_FAILURE and ON_FINISH, while handleSuccess runs it only
        // for ON_FINISH; the scheduler is reset either way.
        if (getState() == ActionTiming.ON_FAILURE || getState() == ActionTiming.ON_FINISH) {
            runPendingAction();
        }
        InterstitialScheduler.reset();
    }

    protected final void handleSuccess() {
        if (getState() == ActionTiming.ON_FINISH) {
            runPendingAction();
        }
        InterstitialScheduler.reset();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app448507.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev137436.app448507.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // The STATE extra must name a PlayerState constant, since valueOf throws for
                // anything else.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev137436.app448507.extra.STATE"));
                switch (state) {
                    case Paused:
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app448507.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
