/*
 * Shows one web page in a WebView: the URL comes from the WEB_URL intent extra, falling back to
 * DEFAULT_URL when the extra is missing or empty. A network check before loading chooses between
 * the error view and the loading view, and the WebViewClient hides the loading view when a page
 * finishes and shows the error view when the main URL fails. Back presses step through the
 * WebView's history before leaving the activity.
 */
package com.mivarex.gamecontroller;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivarex.gamecontroller.util.Utils;
import com.mivarex.gamecontroller.view.ToolbarScrollView;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;

    private static final String TAG = "WebView";
    public static final String WEB_URL = "web_url";
    private String mUrl;
    private static final String DEFAULT_URL = "http://gamepad.example/guide";
    private View mLoadingView;
    private View mLoadErrorView;
    private View mToolBar;
    private ToolbarScrollView mScrollView;
    private int mHeaderHeight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Must run before setToolbarView below, since it sets mToolBar and mHeaderHeight.
        setTopBar();
        if (getIntent() != null) {
            mUrl = getIntent().getStringExtra(WEB_URL);
        }

        if (TextUtils.isEmpty(mUrl)) {
            mUrl = DEFAULT_URL;
        }

        mScrollView = findViewById(R.id.scroll_view);
        mScrollView.setToolbarView(mToolBar, mHeaderHeight);

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load every navigation itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Software rendering while the page loads, switched back to hardware in
                // onPageFinished.
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the exact main URL shows the error view; failed sub-resources
                // such as images are ignored.
                if (request.getUrl().toString().equals(mUrl)) {
                    mLoadErrorView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Assigned after the client is set but before loadUrl, the first call that uses them and
        // the one that starts the client callbacks.
        mLoadingView = findViewById(R.id.loading_view);
        mLoadErrorView = findViewById(R.id.load_error_view);

        loadUrl();
    }

    private void setTopBar() {
        mToolBar = findViewById(R.id.tool_bar);
        TextView title = findViewById(R.id.title_view);
        title.setText(R.string.recommend_key);
        findViewById(R.id.back_view).setOnClickListener(this);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.tool_bar_height);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loadUrl() {
        // Without a network the page is not requested at all; the error view is shown and the
        // loading view hidden.
        if (!Utils.isNetworkConnected(this)) {
            mLoadErrorView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            return;
        }
        mLoadErrorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl);
    }

    /**
     * Public with a single View parameter, the form layout android:onClick attributes need; the
     * reload button retries through loadUrl, which repeats the network check.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.reload:
                loadUrl();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                finish();
                break;
        }
    }
}
