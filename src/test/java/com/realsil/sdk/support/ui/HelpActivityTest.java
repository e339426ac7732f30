/*
 * Robolectric test of HelpActivity's help pages. It checks the locale-dependent asset URL loaded
 * at start, reads that asset to confirm it links to about.html, and follows the link through the
 * activity's WebViewClient. It then taps the toolbar's navigation button twice: the first tap goes
 * back in WebView history and the second finishes the activity.
 */
package com.realsil.sdk.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.utilities.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void loadsHelpPageAndToolbarBackWalksHistoryBeforeFinishing() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.help_contents);
        ShadowWebView shadowWebView = shadowOf(webView);

        // The folder follows LocaleManager's translated language, so the test holds for whatever
        // locale the run uses.
        String base = "file:///android_asset/html-" + LocaleManager.getTranslatedAssetLanguage() + "/";
        assertEquals(base + "index.html", shadowWebView.getLastLoadedUrl());
        // The page ships and links to a second page.
        String page = readAsset(activity, base.substring("file:///android_asset/".length()) + "index.html");
        assertTrue(page.contains("href=\"about.html\""));

        // Following the link goes through the activity's WebViewClient; the engine records history.
        shadowWebView.pushEntryToHistory(base + "index.html");
        // Returning true means the activity handles the URL itself, and the shadow records it as
        // the last loaded URL.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, base + "about.html"));
        assertEquals(base + "about.html", shadowWebView.getLastLoadedUrl());
        shadowWebView.pushEntryToHistory(base + "about.html");

        View up = navigationButton((Toolbar) activity.findViewById(R.id.toolbar_actionbar));
        up.performClick();
        // The first tap steps back one history entry, which returns the current URL to index.html.
        assertEquals(base + "index.html", webView.getUrl());
        assertFalse(activity.isFinishing());

        up.performClick();
        assertTrue(activity.isFinishing());
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private static String readAsset(HelpActivity activity, String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
