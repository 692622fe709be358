/*
 * Shows a web page inside a WebView, loading the URL passed in the "url" intent extra. Settings
 * enable JavaScript, DOM storage and cookies, disable the cache and add app markers to the user
 * agent. Two JavaScript bridges are exposed: AppInterface as "tongtongmarket" and the inner
 * WebViewInterface as "PayAppBridge". The back key is remapped for certain pages, and a static
 * context lets other code reach the open instance until finish clears it.
 */
package com.zenvovex.tongtongmarket.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.R;
import com.zenvovex.tongtongmarket.custom.MyWebChromeClient;
import com.zenvovex.tongtongmarket.custom.MyWebViewClient;
import com.zenvovex.tongtongmarket.interfaces.AppInterface;
import com.zenvovex.tongtongmarket.myapp.MyApplication;

public class WebViewActivity extends AppCompatActivity {

    @BindView(R.id.webView)
    public WebView m_webView;

    private WebSettings m_settingWeb;
    private String m_strUrl;

    /**
     * Set in onCreate and reset to null in finish, so a non-null value means an instance has not
     * yet finished.
     */
    public static Context m_detailContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the slide-in animation for the transition that opens this screen.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        m_detailContext = WebViewActivity.this;
        ButterKnife.bind(this);
        m_strUrl = getIntent().getStringExtra("url");

        m_webView.setWebViewClient(new MyWebViewClient(this));
        m_webView.setWebChromeClient(new MyWebChromeClient(this));

        m_settingWeb = m_webView.getSettings();

        m_settingWeb.setLoadWithOverviewMode(true);
        m_settingWeb.setUseWideViewPort(true);
        m_settingWeb.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
        m_settingWeb.setCacheMode(WebSettings.LOAD_NO_CACHE);
        m_settingWeb.setDomStorageEnabled(true);
        m_settingWeb.setJavaScriptEnabled(true);
        m_settingWeb.setJavaScriptCanOpenWindowsAutomatically(true);

        String strUserAgent = m_settingWeb.getUserAgentString();
        // Appends two tokens to the default string, e.g. "<default UA> APP_ANDROID
        // WEBVIEW_TONGTONGMARKET", so the site can tell it runs in this app.
        m_settingWeb.setUserAgentString(strUserAgent + " APP_ANDROID" + " WEBVIEW_TONGTONGMARKET");

        // Uses a hardware layer from KitKat on and a software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            m_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            m_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Mixed-content modes and third-party cookie control exist only from Lollipop, so both are
        // set inside this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_settingWeb.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(m_webView, true);
        }

        // A text zoom of 100 keeps page text at its own size regardless of the system font scale.
        m_webView.getSettings().setTextZoom(100);
        m_webView.loadUrl(m_strUrl);

        SharedPreferences pref = getSharedPreferences("app_info", Activity.MODE_PRIVATE);
        m_webView.addJavascriptInterface(new AppInterface(this, pref, ""), "tongtongmarket");
        m_webView.addJavascriptInterface(new WebViewInterface(), "PayAppBridge");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // flush writes the in-memory cookies to persistent storage.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaches the WebView from its parent before destroy, as destroy expects a view that is
        // no longer in the hierarchy.
        ViewParent parent = m_webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(m_webView);
        }
        try {
            m_webView.removeAllViews();
            m_webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The main page always closes the screen. With history, some pages jump to a fixed page,
        // order_complete closes the screen, and the rest go back. Without history the default back
        // action runs. A ".../bidding_order_complete" URL does not contain APP_URL +
        // "order_complete" because "bidding_" sits between them, so the first check does not catch
        // it.
        if ((MainActivity.APP_URL + "main").equalsIgnoreCase(m_webView.getOriginalUrl())) {
            finish();
        } else if (m_webView.canGoBack()) {
            if (m_webView.getUrl().contains(MainActivity.APP_URL + "order_complete")) {
                finish();
            } else if (m_webView.getUrl().contains(MainActivity.APP_URL + "bidding_order_complete")) {
                m_webView.loadUrl(MainActivity.APP_URL + "main");
            } else if (m_webView.getUrl().contains(MainActivity.APP_URL + "purchase_list")) {
                m_webView.loadUrl(MainActivity.APP_URL + "mypage");
            } else if (m_webView.getUrl().contains(MainActivity.APP_URL + "sale_list")) {
                m_webView.loadUrl(MainActivity.APP_URL + "mypage");
            } else if (m_webView.getUrl().contains(MainActivity.APP_URL + "account_list")) {
                m_webView.loadUrl(MainActivity.APP_URL + "myprofile");
            } else {
                m_webView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the static context, persists cookies and sets the exit animation whenever the screen
     * closes, including closes started by onBackPressed.
     */
    @Override
    public void finish() {
        super.finish();
        m_detailContext = null;
        CookieManager.getInstance().flush();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to MyApplication.onActivityResult after the normal
        // handling.
        MyApplication.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered as "PayAppBridge". Only the message "close" has an effect; any other string is
     * ignored.
     */
    public class WebViewInterface {

        @JavascriptInterface
        public void sendMsg(String strMsg) {
            if (strMsg.equals("close")) {
                // JavascriptInterface methods are called off the UI thread, so the back handling
                // is posted to the WebView's thread.
                m_webView.post(() -> {
                    onBackPressed();
                });
            }
        }
    }
}
