/*
 * Opens the store page named by the Market209013_sublink resource, choosing Amazon, an alternative
 * store or Google Play by build type, and hands MarketHelper.openLink two links.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.widget.Toast;

public class Market209013 {

    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Market209013_sublink);
        if (MarketHelper.isAmazonBuild()) {
            String appId = MarketHelper.getAmazonPath(subLink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternativeStoreBuild()) {
            String appId = MarketHelper.getAlternativeStoreUri(context, subLink);
            if (!(appId == null || appId.equals(""))) {
                MarketHelper.openLink(context, appId, appId);
            }
        } else {
            String playUri = "market://" + subLink;
            String webUri = "http://play.google.com/store/";
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                webUri = webUri + "apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/" + subLink;
            } else {
                webUri = webUri + subLink;
            }
            MarketHelper.openLink(context, playUri, webUri);
        }
    }
}
