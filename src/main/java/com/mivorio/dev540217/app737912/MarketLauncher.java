/*
 * Picks the store from a constant, pulls the app id out of store links, and opens a link through
 * an ACTION_VIEW intent with a web fallback. openMarket tries the preferred URI only if some app
 * can resolve it. It shows a toast if even the fallback can't be started.
 */
package com.mivorio.dev540217.app737912;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the app store this build is published in, or its web page when no store app is there.
 */
public class MarketLauncher {
    /** The store this build is published in: "google", "amazon" or "alternate". */
    static final String STORE = "google";

    static boolean isAmazonMarket() {
        return "amazon".equals(STORE);
    }

    static boolean isAlternateMarket() {
        return "alternate".equals(STORE);
    }

    /** The id after "id=" in a store link such as "details?id=com.example", or "" when it has none. */
    static String extractAppId(String link) {
        int start = link.indexOf("id=");
        if (start < 0) return "";
        int end = link.indexOf('&', start);
        // The id runs to the next & or to the end: "details?id=com.example&hl=en" gives
        // "com.example", and a link ending in "id=" gives "".
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /** Alternate stores answer the market:// scheme; null when the link names no app. */
    static String getAlternateMarketUri(Context context, String link) {
        return extractAppId(link).length() > 0 ? "market://" + link : null;
    }

    /** Views primaryUri, or fallbackUri when no app handles the first. */
    static void openMarket(Context context, String primaryUri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri));
        // resolveActivity returning null means no installed app claims the URI, so the same intent
        // is pointed at the fallback instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUri));
        }
        // NEW_TASK lets this start an activity from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
