package com.pritarex.annoyingsounds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the store links of the Market entries. The app is built for Google Play: the Amazon and
 * alternate store switches are off.
 */
public final class StoreHelper {
    static boolean amazonStore = false;
    static boolean alternateStore = false;
    /**
     * The alternate store's page for an app, with %1$s for the package name.
     */
    static String alternateStoreLink = "";

    private StoreHelper() {
    }

    static boolean isAmazonStore() {
        return amazonStore;
    }

    static boolean isAlternateStore() {
        return alternateStore;
    }

    /**
     * The package name in a "details?id=" sublink, "" for any other sublink.
     */
    private static String getPackageName(String subLink) {
        if((subLink != null) && subLink.startsWith("details?id=")) {
            String id = subLink.substring("details?id=".length());
            int end = id.indexOf('&');
            return (end != -1) ? id.substring(0, end) : id;
        }
        return "";
    }

    /**
     * "details?id=com.example" becomes "android?p=com.example"; a sublink without a package gives "".
     */
    static String toAmazonSubLink(String subLink) {
        String packageName = getPackageName(subLink);
        return (packageName.length() > 0) ? "android?p=" + packageName : "";
    }

    /**
     * The alternate store's page for the sublink's package, "" when there is none.
     */
    static String getAlternateStoreLink(Context context, String subLink) {
        String packageName = getPackageName(subLink);
        if((packageName.length() == 0) || (alternateStoreLink.length() == 0)) {
            return "";
        }
        return String.format(alternateStoreLink, packageName);
    }

    /**
     * Opens the store app's link, else the web page; when neither opens, says so.
     */
    static void openMarketLink(Context context, String marketLink, String webLink) {
        if(!startView(context, marketLink) && !startView(context, webLink)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch(ActivityNotFoundException e) {
            return false;
        }
    }
}
