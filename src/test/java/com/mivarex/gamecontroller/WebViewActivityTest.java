/*
 * Robolectric tests for WebViewActivity in a 640x360dp landscape configuration. Each test builds
 * the activity, reaches its WebView through ShadowWebView, and calls the activity's own
 * WebViewClient callbacks by hand, because the shadow never loads a page. The tests check the
 * loading and error views, back handling and the toolbar that slides with scrolling. The drag,
 * request and error helpers build the touch gestures, WebResourceRequest and WebResourceError
 * objects those checks feed in.
 */
package com.mivarex.gamecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivarex.gamecontroller.view.ToolbarScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** The guide screen, WebViewActivity (JOBS J12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class WebViewActivityTest {
    /**
     * The URL the activity loads when its intent has no WebViewActivity.WEB_URL extra.
     */
    private static final String DEFAULT_URL = "http://gamepad.example/guide";

    @Test
    public void loadsTheGivenUrlOrTheDefault() {
        // setup() takes the activity through create, start and resume, so the first loadUrl has
        // already been issued when the assertions run.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow records the URL passed to loadUrl instead of fetching it.
        ShadowWebView web = shadowOf(webView);
        assertEquals(DEFAULT_URL, web.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.recommend_key),
                ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
        // The loading view stays up until the client reports the page finished, which the next two
        // lines simulate.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        web.getWebViewClient().onPageStarted(webView, DEFAULT_URL, null);
        web.getWebViewClient().onPageFinished(webView, DEFAULT_URL);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());

        // A second activity built with the extra must load that URL instead of the default.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.WEB_URL, "http://gamepad.example/other");
        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("http://gamepad.example/other",
                shadowOf((WebView) other.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsErrorViewAndReloadRetriesOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is set before the activity is built, so its startup sees no
        // connection: the error view is shown and nothing is loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        View errorView = activity.findViewById(R.id.load_error_view);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        assertNull(web.getLastLoadedUrl());

        View reload = activity.findViewById(R.id.reload);
        // A reload while still offline must keep the error view and still load nothing.
        reload.performClick();
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertNull(web.getLastLoadedUrl());

        // Once a connected Wi-Fi network is reported, the next reload hides the error view, shows
        // the loading view and loads the default URL.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        reload.performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        assertEquals(DEFAULT_URL, web.getLastLoadedUrl());
    }

    @Test
    public void onlyAMainPageLoadErrorShowsTheErrorView() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        View errorView = activity.findViewById(R.id.load_error_view);
        assertEquals(View.GONE, errorView.getVisibility());

        // A failed subresource (isForMainFrame false) must leave the error view hidden; only the
        // main-frame failure below shows it.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                request("http://gamepad.example/style.css", false), error());
        assertEquals(View.GONE, errorView.getVisibility());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(DEFAULT_URL, true), error());
        assertEquals(View.VISIBLE, errorView.getVisibility());
    }

    @Test
    public void backWalksHistoryThenFinishes() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));

        // setCanGoBack sets what the shadow answers to canGoBack. With history, back calls goBack
        // once and the activity stays; without it the goBack count stays at 1 and the activity
        // finishes.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarHidesAndShowsOnScroll() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ToolbarScrollView scrollView = activity.findViewById(R.id.scroll_view);
        View toolbar = activity.findViewById(R.id.action_layout);
        // The toolbar height in pixels, which bounds how far the toolbar can move.
        int height = activity.getResources().getDimensionPixelSize(R.dimen.tool_bar_height);
        // A long page to scroll through.
        scrollView.getChildAt(0).setMinimumHeight(5000);
        // Idling lets a layout pass measure the taller content before scrolling, since a scroll is
        // limited by the content height.
        shadowOf(Looper.getMainLooper()).idle();

        // Within the toolbar's height it moves with the page.
        scrollView.scrollTo(0, height / 2);
        // For example, with a 100 px toolbar, scrolling to 50 gives translationY -50.
        assertEquals(-height / 2, toolbar.getTranslationY(), 0.01f);
        scrollView.scrollTo(0, 0);
        assertEquals(0, toolbar.getTranslationY(), 0.01f);

        // Far down the page a plain scroll leaves the toolbar where it is; from here on only the
        // drags decide.
        scrollView.scrollTo(0, 2000);
        assertEquals(0, toolbar.getTranslationY(), 0.01f);
        // An upward drag of 50 px is asserted too short to move it, an upward drag of 100 px hides
        // it fully at -height, and a downward drag of 100 px brings it back to 0.
        drag(scrollView, 300, 250);
        assertEquals("a short drag does nothing", 0, toolbar.getTranslationY(), 0.01f);
        drag(scrollView, 300, 200);
        assertEquals(-height, toolbar.getTranslationY(), 0.01f);
        drag(scrollView, 200, 300);
        assertEquals(0, toolbar.getTranslationY(), 0.01f);
    }

    /** A finger drag from fromY to toY, then the 300 ms animation time. */
    private static void drag(ToolbarScrollView view, float fromY, float toY) {
        // All three events share one downTime, so the view treats them as a single gesture; their
        // event times are 0, 50 and 100 ms after it.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        // 400 ms of looper time exceeds the 300 ms animation, so the translation has reached its
        // end value by the time it is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Only the URL and the main-frame flag vary; the other getters return fixed values for a plain
     * GET without a gesture, redirect or headers.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                // A host-lookup failure, the error code a request to an unresolvable host
                // produces.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }
}
