/*
 * Opens the store page named by its own sublink resource. The store is chosen in order: Amazon, an
 * alternate store, or Google Play. Each branch passes a store URI and a web fallback to
 * StoreHelper.openMarketLink.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;
import android.widget.Toast;

public class Market121891
{
    public void runIntent(Context context)
    {
        final String link = context.getApplicationContext().getResources().getString(R.string.Market121891_sublink);
        if (StoreHelper.isAmazonStore())
        {
            String appName = StoreHelper.toAmazonSubLink(link);
            // When the sublink yields no Amazon name, a short toast replaces the link.
            if (appName.length() > 0)
            {
                StoreHelper.openMarketLink(context,"amzn://apps/"+appName,"http://www.amazon.com/gp/mas/dl/"+appName);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (StoreHelper.isAlternateStore())
        {
            String url = StoreHelper.getAlternateStoreLink(context, link);
            // The alternate store gets the same URL for both targets; null or empty opens nothing.
            if (url != null && !url.equals(""))
            {
                StoreHelper.openMarketLink(context,url,url);
            }
        }
        else
        {
            StoreHelper.openMarketLink
            (
                context,
                "market://"+link,
                (!link.startsWith("details?") && !link.startsWith("developer?")) ? "http://play.google.com/store/" + link : "http://play.google.com/store/apps/" + link
            );
        }
    }
}
