package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketAndGlideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final String LINK = "details?id=com.mivorio.dev540217.app737912";

    @Test
    public void runIntentViewsTheMarketLinkWhenAStoreHandlesIt() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        // The shadow package manager resolves only intents registered like this, so this one fake
        // activity is what makes a store available.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + LINK)), store);

        new Market212309().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + LINK, started.getDataString());
    }

    @Test
    public void runIntentFallsBackToTheWebPage() {
        new Market212309().runIntent(app);

        assertEquals("http://play.google.com/store/apps/" + LINK, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        // ManifestParser reads the manifest's meta-data entries declared as Glide modules.
        List<GlideModule> modules = new ManifestParser(app).parse();

        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
