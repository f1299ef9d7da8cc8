package com.mivorio.dev540217.app737912;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service (content banners); no ad network can be had here, so no ad
 * is shown.
 */
public class AdManager {

    /** Would load a content ad into adLayout; the stand-in leaves the place empty and hidden. */
    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Would reload the ads when a screen comes back; the stand-in has none. */
    public static void onRestart() {
    }
}
