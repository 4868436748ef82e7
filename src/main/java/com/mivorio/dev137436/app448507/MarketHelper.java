package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the app's pages. Which store a build targets is the store setting below.
 */
public final class MarketHelper {

    static final String GOOGLE_PLAY = "google";
    static final String AMAZON = "amazon";
    static final String ALTERNATIVE = "alternative";

    /**
     * The store this build targets.
     */
    static String store = GOOGLE_PLAY;

    private MarketHelper() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON.equals(store);
    }

    public static boolean isAlternativeStoreBuild() {
        return ALTERNATIVE.equals(store);
    }

    /**
     * The app id of a sublink such as "details?id=com.example", or "" when it names none.
     */
    public static String getAmazonPath(String subLink) {
        Uri uri = Uri.parse("market://" + subLink);
        String id = uri.getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The alternative store's link for the sublink's app, or null when it names none.
     */
    public static String getAlternativeStoreUri(Context context, String subLink) {
        String id = getAmazonPath(subLink);
        return id.length() > 0 ? "appmarket://details?id=" + id : null;
    }

    /**
     * Opens uri, or the fallback when no app can open uri.
     */
    public static void openLink(Context context, String uri, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
