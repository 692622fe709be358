/*
 * Hosts the shop site in a full-screen WebView with pull-to-refresh, push messaging and two
 * JavaScript bridges. onCreate binds the views, stores the push token, configures the WebView,
 * then picks a start URL: a view intent with a "phone" query parameter turns into a base-URL
 * query, otherwise the site root loads. A "url" extra is not loaded here but handed to
 * AppInterface together with the shared "app_info" preferences. onBackPressed maps certain site
 * pages to fixed parent pages before falling back to WebView history or the close handler.
 */
package com.zenvovex.tongtongmarket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvovex.tongtongmarket.custom.BackPressCloseHandler;
import com.zenvovex.tongtongmarket.custom.GetMarketVersion;
import com.zenvovex.tongtongmarket.custom.MyWebChromeClient;
import com.zenvovex.tongtongmarket.custom.MyWebViewClient;
import com.zenvovex.tongtongmarket.interfaces.AppInterface;
import com.zenvovex.tongtongmarket.myapp.MyApplication;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    public static final String APP_URL = "https://www.sampleshop.example/";

    private BackPressCloseHandler backPressCloseHandler;

    /**
     * Static handle to the most recently created instance, overwritten in each onCreate.
     */
    public static Context m_mainContext;

    @BindView(R.id.swipeRefresh)
    public SwipeRefreshLayout refreshLayout;

    @BindView(R.id.webview)
    public WebView m_webView;

    private WebSettings m_settingWeb;

    public class WebViewInterface {
        /**
         * WebView calls bridge methods off the UI thread, so the back action is posted to the
         * WebView's thread; only the exact message "close" does anything.
         */
        @JavascriptInterface
        public void sendMsg(String msg) {

            if (msg.equals("close")) {
                m_webView.post(() -> {
                    onBackPressed();
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run after setContentView so refreshLayout and m_webView are found; every later line
        // dereferences them.
        ButterKnife.bind(this);

        m_mainContext = this;

        new GetMarketVersion(this).execute();

        backPressCloseHandler = new BackPressCloseHandler(this);

        refreshLayout.setOnRefreshListener(() -> {
            m_webView.reload();
        });

        SharedPreferences pref = getSharedPreferences("app_info",
                Context.MODE_PRIVATE);

        // On failure the listener returns early and any previously stored token stays in
        // "app_info".
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Store the push registration token
                    String token = task.getResult();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("push_token", token);
                    editor.apply();
                });

        FirebaseMessaging.getInstance().subscribeToTopic("all");

        MyApplication.setBadgeCountInit(this, MainActivity.class.getName());

        MyApplication.checkGPS(this);

        MyApplication.turnOnGPS(this);

        MyApplication.checkPermissionPhone(this);

        m_webView.setWebViewClient(new MyWebViewClient(this));

        m_webView.setWebChromeClient(new MyWebChromeClient(this));

        m_webView.getSettings().setTextZoom(100);

        m_webView.getSettings().setDefaultTextEncodingName("UTF-8");

        m_settingWeb = m_webView.getSettings();

        m_settingWeb.setLoadWithOverviewMode(true);

        m_settingWeb.setUseWideViewPort(true);

        m_settingWeb.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        m_settingWeb.setCacheMode(WebSettings.LOAD_NO_CACHE);

        m_settingWeb.setDomStorageEnabled(true);

        m_settingWeb.setJavaScriptEnabled(true);

        m_settingWeb.setJavaScriptCanOpenWindowsAutomatically(true);

        // The suffix is appended to the default agent so the site can tell it is running inside
        // this app.
        String userAgent = m_settingWeb.getUserAgentString();

        userAgent += " APP_ANDROID WEBVIEW_TONGTONGMARKET";

        m_settingWeb.setUserAgentString(userAgent);

        // API 19 and above render the WebView on a hardware layer, older devices on a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            m_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            m_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Mixed-content and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_settingWeb.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(m_webView, true);
        }

        Intent intent = getIntent();

        Bundle bd = intent.getExtras();

        String strUrl = "";

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri != null) {
                String strPhone = uri.getQueryParameter("phone");
                // A missing "from" becomes "", so the built query always has a from value.
                String strFrom = Objects.toString(uri.getQueryParameter("from"), "");

                if (strPhone != null) {
                    // Base URL without its trailing slash
                    if (!strPhone.equals("")) {
                        strUrl = APP_URL.substring(0,30);
                        strUrl += "?phone=" + Uri.encode(strPhone) + "&from=" + Uri.encode(strFrom);
                    }
                    else {
                        strUrl = APP_URL.substring(0, 30);
                        strUrl += "?phone=&from=" + Uri.encode(strFrom);
                    }
                }
            }

        }


        String strPushLink = "";

        if (bd != null) {
            // Only a non-empty "url" extra is kept; null or "" leaves strPushLink empty.
            if (bd.getString("url") != null && !Objects.requireNonNull(bd.getString("url")).equalsIgnoreCase(""))
                strPushLink = bd.getString("url");

        }

        // strUrl stays empty unless the view intent carried a "phone" parameter.
        if (strUrl.equals("")) {
            m_webView.loadUrl(APP_URL);
        }
        else
            m_webView.loadUrl(strUrl);

        m_webView.addJavascriptInterface(new AppInterface(this,pref,strPushLink),"tongtongmarket");

        m_webView.addJavascriptInterface(new WebViewInterface(),"PayAppBridge");
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before being destroyed.
        ViewParent parent = m_webView.getParent();

        if (parent instanceof ViewGroup)
            ((ViewGroup)parent).removeView(m_webView);

        // Exceptions are printed and swallowed so super.onDestroy always runs.
        try {
            m_webView.removeAllViews();
            m_webView.destroy();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Flushing writes in-memory cookies to persistent storage, both on entering and leaving
        // the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onPause() {
        super.onPause();

        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {

        // A null URL or any URL containing the main page goes straight to the close handler
        // instead of history.
        if (m_webView.getUrl() == null || m_webView.getUrl().contains(APP_URL + "main")) {
            backPressCloseHandler.onBackPressed();
            return;
        }

        // Compares the original URL, so a page that started as main but now shows another URL
        // reloads main.
        if (m_webView.getOriginalUrl().equalsIgnoreCase(APP_URL + "main"))
            m_webView.loadUrl(APP_URL + "main");
        else if (m_webView.canGoBack()) {
            // Completion and list pages jump to a fixed parent page instead of history: order or
            // bidding completion to main, purchase or sale lists to mypage, account list to
            // myprofile, cancel completion to purchase_list.
            if (m_webView.getUrl().contains(APP_URL + "order_complete"))
                m_webView.loadUrl(APP_URL + "main");
            else if (m_webView.getUrl().contains(APP_URL + "bidding_order_complete"))
                m_webView.loadUrl(APP_URL + "main");
            else if (m_webView.getUrl().contains(APP_URL + "purchase_list"))
                m_webView.loadUrl(APP_URL + "mypage");
            else if (m_webView.getUrl().contains(APP_URL + "sale_list"))
                m_webView.loadUrl(APP_URL + "mypage");
            else if (m_webView.getUrl().contains(APP_URL + "account_list"))
                m_webView.loadUrl(APP_URL + "myprofile");
            else if (m_webView.getUrl().contains(APP_URL + "cancel_complete"))
                m_webView.loadUrl(APP_URL + "purchase_list");
            else
                m_webView.goBack();

        }
        else
            backPressCloseHandler.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Every result is forwarded unchanged to MyApplication after the default handling.
        MyApplication.onActivityResult(requestCode, resultCode, intent);


    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
