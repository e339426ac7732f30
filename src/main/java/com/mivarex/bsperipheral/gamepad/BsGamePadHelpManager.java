/*
 * Shows a gamepad help page as a WindowManager overlay. showGamepadhelpView picks a guide URL from
 * the game package and inflates the help layout once. It wires up a WebView and switches three
 * panels (no network, loading, page) as loading goes on, then attaches the view to the window.
 * Closing through the help view's listener callback detaches the view and drops the reference, so
 * the next show inflates a fresh one. hookWebView is a separate static reflection routine on the
 * platform WebView factory that catches and prints anything thrown.
 */
package com.mivarex.bsperipheral.gamepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.view.BsGamePadHelpView;
import com.mivarex.gamecontroller.util.Utils;
import com.mivarex.bsperipheral.utils.ViewUtils;
import com.mivarex.gamecontroller.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BsGamePadHelpManager implements BsGamePadHelpView.OnGamePadHelpViewActionListener {
    private Context mContext;
    private WindowManager mWindowManager;
    private BsGamePadHelpView mBsGamePadHelpView;
    private View mNoNetView, mLoadingView;
    private TextView mRefreshTextView;
    private WebView mWebView;
    private static BsGamePadHelpManager sInstance;
    /**
     * Guide URL chosen by the latest show call; read by the initial load and by the refresh
     * handler.
     */
    private String mUrl;

    /**
     * Creates the instance on first use; later calls return that same instance and ignore their
     * context argument.
     */
    public static BsGamePadHelpManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BsGamePadHelpManager(context);
        }
        return sInstance;
    }

    public BsGamePadHelpManager(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void showGamepadhelpView(String pkName) {
        // One game package gets its own guide page; every other package, including null, gets the
        // general guide.
        if ("com.tencent.tmgp.pubgmhd".equals(pkName)) {
            mUrl = "http://gamepad.vendor.example/guide/pubgmhd";
        } else {
            mUrl = "http://gamepad.vendor.example/guide";
        }

        // Built only on the first show or after a close has cleared the view; while the view stays
        // built, later calls skip this block and only reattach it.
        if (mBsGamePadHelpView == null) {
            mBsGamePadHelpView = (BsGamePadHelpView) View.inflate(mContext, R.layout.game_pad_help_layout, null);
            mBsGamePadHelpView.setOnGamePadHelpViewActionListener(this);
            mNoNetView = mBsGamePadHelpView.findViewById(R.id.game_pad_help_no_net);
            mLoadingView = mBsGamePadHelpView.findViewById(R.id.game_pad_help_loading);
            mWebView = mBsGamePadHelpView.findViewById(R.id.game_pad_webview);
            mRefreshTextView = mBsGamePadHelpView.findViewById(R.id.game_pad_help_refresh);
            // Network state is checked once here: when offline, the no-net panel shows with a
            // refresh handler that retries the load once the network is back.
            if (!Utils.isNetworkConnected(mContext)) {
                mNoNetView.setVisibility(View.VISIBLE);
                mRefreshTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isNetworkConnected(mContext)) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            mWebView.loadUrl(mUrl);
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                });
                mLoadingView.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
            } else {
                mNoNetView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            // Color 0 is fully transparent, so whatever lies under the page shows through.
            mWebView.setBackgroundColor(0);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Software rendering while a page loads and hardware rendering once it
                    // finishes; INVISIBLE keeps the WebView's layout space while the loading panel
                    // covers it, and the no-net panel is hidden because a load has begun.
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    mNoNetView.setVisibility(View.GONE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
            });
            // Without a network the no-net panel stays, and its refresh starts the load.
            if (mNoNetView.getVisibility() != View.VISIBLE) {
                mWebView.loadUrl(mUrl);
            }
            mLoadingView.setVisibility(View.GONE);
        }
        // Attaches only when detached, so a second show on a view already on screen does not add
        // it twice.
        if (mBsGamePadHelpView.getParent() == null) {
            mWindowManager.addView(mBsGamePadHelpView, ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_GAMEPAD));
        }
    }

    @Override
    public void gamePadHelpClose() {
        // Nulling the reference after removal makes the next show rebuild the view and its WebView
        // from scratch.
        if (mBsGamePadHelpView != null && mBsGamePadHelpView.getParent() != null) {
            mWindowManager.removeView(mBsGamePadHelpView);
            mBsGamePadHelpView = null;
        }
    }

    /**
     * Reads the WebView factory's cached provider by reflection and returns at once when one
     * already exists; otherwise it resolves the provider class and a delegate constructor before
     * the step noted below.
     */
    public static void hookWebView() {
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                return;
            }
            Method getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            getProviderClassMethod.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            // No factory method is resolved, so this call throws and is caught below.
            Method staticFactoryMethod = null;
            field.set("sProviderInstance", staticFactoryMethod.invoke(null, delegateConstructor.newInstance()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
