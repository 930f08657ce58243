/*
 * Opens a store page for the Market121904_sublink string resource. It asks StoreHelper first about
 * Amazon, then about an alternate store, and otherwise defaults to Play. Each branch passes an
 * app-scheme link and a web fallback to StoreHelper.openMarketLink.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market121904
{
	public void runIntent(Context context)
	{

		Context lContext = context.getApplicationContext();
		Resources lResources = lContext.getResources();

		String lMarketPathPrefix = "market://";
		String lAltMarketPathPrefix = "http://play.google.com/store/";
		String lDetailsPrefix = "details?";

		String lSubLink = lResources.getString(R.string.Market121904_sublink);

		if(StoreHelper.isAmazonStore() == true)
		{ //Using Amazon Stores

			lMarketPathPrefix = "amzn://";
			lAltMarketPathPrefix = "http://www.amazon.com/gp/mas/dl/";

			lDetailsPrefix = "apps/";

			lSubLink = StoreHelper.toAmazonSubLink(lSubLink);

			// An empty converted sub-link leaves nothing to open, so a short toast is shown
			// instead of the call.
			if(lSubLink.length() > 0)
			{
				StoreHelper.openMarketLink(context, lMarketPathPrefix + lDetailsPrefix + lSubLink, lAltMarketPathPrefix + lSubLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(StoreHelper.isAlternateStore() == true) {
			String lAlt = StoreHelper.getAlternateStoreLink(context, lSubLink);

			if( (lAlt != null) && (!lAlt.equals("")))
			{
				StoreHelper.openMarketLink(context, lAlt, lAlt);
			}
		} else {
			// The web fallback gets "apps/" only for sub-links starting with "details?" or
			// "developer?". For example, "details?id=x" becomes the web prefix plus
			// "apps/details?id=x".
			StoreHelper.openMarketLink(context, lMarketPathPrefix + lSubLink,
					((lSubLink.startsWith(lDetailsPrefix) ||
							(lSubLink.startsWith("developer?"))) ?
							lAltMarketPathPrefix + "apps/" + lSubLink :
							lAltMarketPathPrefix + lSubLink));
		}
	}
}
