package com.pritarex.annoyingsounds;

import android.content.Context;
import android.widget.Toast;

public class Market121890
{
    public void runIntent(Context context)
    {
        final String link = context.getApplicationContext().getResources().getString(R.string.Market121890_sublink);
        if (MarketLinks.isAmazon())
        {
            String appName = MarketLinks.getAmazonId(link);
            if (appName.length() > 0)
            {
                MarketLinks.openLink(context,"amzn://apps/"+appName,"http://www.amazon.com/gp/mas/dl/"+appName);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isAlternateStore())
        {
            String url = MarketLinks.getStoreId(context, link);
            // A null or empty URL opens nothing, and unlike the Amazon branch shows no toast.
            if (url != null && !url.equals(""))
            {
                MarketLinks.openLink(context,url,url);
            }
        }
        else
        {
            MarketLinks.openLink
            (
                context,
                "market://"+link,
                (!link.startsWith("details?") && !link.startsWith("developer?")) ? "http://play.google.com/store/" + link : "http://play.google.com/store/apps/" + link
            );
        }
    }
}
