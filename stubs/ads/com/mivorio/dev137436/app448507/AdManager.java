/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, so the content-ad
 * layout stays empty.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout contentAdLayout) {
    }

    public static void resume() {
    }
}
