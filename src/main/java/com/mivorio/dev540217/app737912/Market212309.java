/*
 * Opens this app's store listing: it reads a link from resources and, depending on which market
 * MarketLauncher reports, builds a native URI with a web fallback and passes both to
 * MarketLauncher.openMarket.
 */
package com.mivorio.dev540217.app737912;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market212309 {
  public Market212309()
  {
    
  }
  
  public void runIntent(Context context)
  {
    Context appContext = context.getApplicationContext();
    Resources resources = appContext.getResources();

    String link = resources.getString(R.string.Market212309_sublink);
    String uri;
    String appId;
    if (MarketLauncher.isAmazonMarket()) {
        appId = MarketLauncher.extractAppId(link);
        // An empty extracted id cannot form a link, so a short toast is shown instead.
        if (appId.length() > 0)
            MarketLauncher.openMarket(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
        else
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    } else if (MarketLauncher.isAlternateMarket()){
        // A null or empty alternate URI does nothing and shows no message.
        if ((appId = MarketLauncher.getAlternateMarketUri(context, link)) != null && !appId.equals("")) {
            MarketLauncher.openMarket(context, appId, appId);
        }
    } else {
        // The web fallback depends on the link prefix, for example details?id=x becomes a
        // store/apps/details?id=x URL while any other prefix goes directly under store/.
        if (link.startsWith("details?")  || link.startsWith("developer?"))
            uri = "http://play.google.com/store/apps/" + link;
        else if (link.startsWith("dev?"))
            uri = "https://play.google.com/store/apps/" + link;
        else
            uri = "http://play.google.com/store/" + link;
        MarketLauncher.openMarket(context, "market://" + link, uri);
    }
  }

}
