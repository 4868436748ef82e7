/*
 * Checks when the interstitial helpers run the action handed to showAd, and how the base class's
 * broadcast receiver picks the item to remember. ShowingHelper fakes an ad that is always loaded
 * and shown, so only the timing from getState decides when the action runs. The runs counter adds
 * up every run within a test.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * An ad network whose ad shows when asked to, at the timing given.
     */
    static class ShowingHelper extends InterstitialHelperBase {
        /**
         * The action timing getState reports, one of the ActionTiming constants.
         */
        final int timing;

        ShowingHelper(int timing) {
            this.timing = timing;
        }

        @Override protected int getState() { return timing; }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected boolean show(Activity activity) { return true; }
        @Override protected void load() { }
    }

    @Test
    public void theStandInRunsTheActionAtOnceAndShowsNoAd() {
        // NoAdInterstitialHelper shows nothing and returns false, yet still runs the action once,
        // straight away.
        assertFalse(new NoAdInterstitialHelper().showAd(activity, runs::incrementAndGet));
        assertEquals(1, runs.get());
    }

    @Test
    public void eachTimingRunsTheActionOnceAtItsPoint() {
        ShowingHelper before = new ShowingHelper(ActionTiming.BEFORE_SHOW);
        assertTrue(before.showAd(activity, runs::incrementAndGet));
        // BEFORE_SHOW runs the action inside showAd, so a later success must not run it again.
        before.handleSuccess();
        assertEquals(1, runs.get());

        ShowingHelper after = new ShowingHelper(ActionTiming.AFTER_SHOW);
        // AFTER_SHOW also runs the action within the showAd call, making the count 2.
        after.showAd(activity, runs::incrementAndGet);
        assertEquals(2, runs.get());

        ShowingHelper onFailure = new ShowingHelper(ActionTiming.ON_FAILURE);
        onFailure.showAd(activity, runs::incrementAndGet);
        onFailure.handleSuccess();
        assertEquals("success is not failure", 2, runs.get());
        onFailure.handleFailure();
        // Two failures run the action only once, bringing the count to 3.
        onFailure.handleFailure();
        assertEquals(3, runs.get());

        ShowingHelper onFinish = new ShowingHelper(ActionTiming.ON_FINISH);
        // ON_FINISH does not run at showAd but on success; after a second showAd, a failure runs
        // it too, for 5.
        onFinish.showAd(activity, runs::incrementAndGet);
        assertEquals(3, runs.get());
        onFinish.handleSuccess();
        assertEquals(4, runs.get());
        onFinish.showAd(activity, runs::incrementAndGet);
        onFinish.handleFailure();
        assertEquals(5, runs.get());
    }

    @Test
    public void theReceiverKeepsTheFirstPausedItemWhileAwaitingOne() {
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        AudioItem first = new AudioItem("http://a", "A", null, AudioItem.MediaType.STREAM);
        AudioItem second = new AudioItem("http://b", "B", null, AudioItem.MediaType.STREAM);
        InterstitialHelperBase.currentItem = null;
        pause(first);
        // While awaitingItem is false, a paused broadcast leaves currentItem untouched.
        assertNull("not awaiting", InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingItem = true;
        pause(first);
        pause(second);
        // The first paused item is kept and awaitingItem is cleared, so the second broadcast
        // changes nothing.
        assertEquals("http://a", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
        // Removing the receiver means it gets no broadcasts after this test.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    private static void pause(AudioItem item) {
        // Sends the app's STATE_CHANGED broadcast with state Paused and the item, in the default
        // category.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mivorio.dev137436.app448507.broadcast.STATE_CHANGED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.mivorio.dev137436.app448507.extra.STATE", "Paused")
            .putExtra("com.mivorio.dev137436.app448507.extra.CURRENT_ITEM", item));
        // Idling the main looper delivers the broadcast before the caller checks the fields.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
