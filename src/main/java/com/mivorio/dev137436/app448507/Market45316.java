/*
 * Builds and opens a store link from the sublink string resource, choosing the link format by
 * build type: an Amazon app-store path, an alternative-store URI, or a Play Store market URI. Each
 * branch that opens a link hands MarketHelper.openLink an app URI and a web URI.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.widget.Toast;

//Opens the store page configured in R.string.Market45316_sublink

public class Market45316 {

    public void runIntent(Context context) {
    	
    	Context appContext = context.getApplicationContext();
    	String sublink = appContext.getResources().getString(R.string.Market45316_sublink);
    	if (MarketHelper.isAmazonBuild()) {
    		
    		String market_id;
    		market_id = MarketHelper.getAmazonPath(sublink);
    		// An empty Amazon path opens nothing, and a short toast reports it.
    		if (market_id.length() > 0) {
    		
    			String amazon_uri = "amzn://apps/" + market_id;
    			String amazon_settings_uri = "http://www.amazon.com/gp/mas/dl/" + market_id;
    			
    			MarketHelper.openLink(context, amazon_uri, amazon_settings_uri);
    		}
    		else
    			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    		
    	}
    	else if (MarketHelper.isAlternativeStoreBuild()) {
    		
    		String pkg_url = MarketHelper.getAlternativeStoreUri(context, sublink);
    		// A null or empty URI opens nothing and, unlike the Amazon branch, shows no message.
    		if(pkg_url != null && !pkg_url.equals(""))
    			MarketHelper.openLink(context, pkg_url, pkg_url);
    	}
		else {
    		String market_uri = "market://" + sublink;
    		//Normal http link
    		String web_uri = "http://play.google.com/store/" + sublink;
    		//Special cases links
    		if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
    			web_uri = "http://play.google.com/store/apps/" + sublink;
    		else if (sublink.startsWith("dev?"))
    			web_uri = "https://play.google.com/store/apps/" + sublink;
    		
    		//Do the intent link!
    		MarketHelper.openLink(context, market_uri, web_uri);
    	}
    }

}
