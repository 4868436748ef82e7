/*
 * Robolectric tests that check which page each market link class opens for each value of the
 * static MarketHelper.store. Each link's runIntent starts an activity on the shadow application,
 * and opened() takes that intent back to compare its data URI. installStoreApp lets the package
 * manager resolve a given scheme, which is what separates the store-app case from the web-page
 * case under Google Play. Because store is static and shared, tearDown puts Google Play back after
 * every test.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // store is a static field, so a test that switches stores would otherwise carry its choice
        // into the next test.
        MarketHelper.store = MarketHelper.GOOGLE_PLAY;
    }

    private String opened() {
        // getNextStartedActivity consumes the intent it returns, so each call sees the next
        // started activity. A null result means nothing was started, which the Amazon and
        // alternative-store cases rely on.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private void installStoreApp(String scheme) {
        // Registers a fake activity with a VIEW filter in the DEFAULT category for the scheme, so
        // a VIEW intent with a "market" URI resolves to an installed app.
        ComponentName store = new ComponentName("a.store", "a.store.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void googlePlayOpensTheStoreAppForEachSublinkForm() {
        installStoreApp("market");
        new Market209013().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev137436.app448507", opened());
        new Market45316().runIntent(app);
        assertEquals("market://search?q=pub:Mivorio", opened());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpens() {
        // With no activity registered for "market", the same two links fall back to
        // play.google.com web URLs.
        new Market209013().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app448507", opened());
        new Market45316().runIntent(app);
        assertEquals("http://play.google.com/store/search?q=pub:Mivorio", opened());
    }

    @Test
    public void amazonOpensTheAppIdOrToastsWithoutOne() {
        MarketHelper.store = MarketHelper.AMAZON;
        new Market209013().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev137436.app448507", opened());
        // Under Amazon the publisher-search form opens nothing and shows a toast instead.
        new Market45316().runIntent(app);
        assertNull(opened());
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAlternativeStoreOpensItsLinkOrNothing() {
        MarketHelper.store = MarketHelper.ALTERNATIVE;
        new Market209013().runIntent(app);
        assertEquals("appmarket://details?id=com.mivorio.dev137436.app448507", opened());
        new Market45316().runIntent(app);
        assertNull(opened());
    }
}
