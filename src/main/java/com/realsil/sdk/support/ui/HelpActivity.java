/*
 * Shows the help pages bundled in the app's assets in a WebView, taken from a folder chosen by
 * language. Tapped links stay inside the WebView. Both the toolbar's up arrow and the Back key
 * step back through page history before they leave the activity. The WebView's history is saved
 * with the instance state and restored on recreation, instead of the index page being reloaded.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.utilities.LocaleManager;

public final class HelpActivity extends BaseActivity {
    private WebView webView;
    private static final String baseUrl = "file:///android_asset/html-" + LocaleManager.getTranslatedAssetLanguage() + "/";

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_help);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        myToolbar.setTitle(R.string.rtk_title_help);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    HelpActivity.this.onBackPressed();
                }
            }
        });

        webView = (WebView) findViewById(R.id.help_contents);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        });

        // A fresh start opens the index page, while a recreated activity gets back its saved page
        // and back-stack.
        if (savedInstanceState == null) {
            webView.loadUrl(baseUrl + "index.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
