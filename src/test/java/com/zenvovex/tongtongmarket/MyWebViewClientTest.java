/*
 * Robolectric tests of the WebView client MainActivity installs, calling its callbacks directly
 * with hand-made requests, errors and SSL handlers. open feeds a URL to shouldOverrideUrlLoading
 * as a main-frame request, and the tests check its return value, the WebView's last load and the
 * activity's next started intent. clickLatestDialog presses a dialog button and idles the main
 * looper so the click's posted work runs. Covered are link routing, app and store links, error
 * dialogs and when the soft keyboard shows.
 */
package com.zenvovex.tongtongmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvovex.tongtongmarket.interfaces.AppInterface;
import com.zenvovex.tongtongmarket.view.WebViewActivity;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest {

    /**
     * Only the URL and whether it is for the main frame vary; it always reports a user gesture and
     * a GET without headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // the page opens a link: WebView asks the client whether the app takes it
    public static boolean open(WebView webView, String url) {
        // True means the app took the link and the WebView won't load it itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    private static void clickLatestDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linksOfTheMainScreenAreRouted() throws Exception {
        MainActivity activity = Start.launchMain();
        WebView webView = activity.m_webView;
        ((AppInterface) shadowOf(webView).getJavascriptInterface("tongtongmarket")).setPhone("01012345678");

        assertTrue(open(webView, MainActivity.APP_URL + "openurl?go=1"));
        // The phone saved through the bridge is appended as oneid to the shop's openurl link,
        // which the app then loads.
        assertEquals(MainActivity.APP_URL + "openurl?go=1&oneid=01012345678", shadowOf(webView).getLastLoadedUrl());
        // the saved phone goes to the shop site alone
        assertFalse(open(webView, "https://other.example/openurl?go=1"));
        // The other site's link is left to the WebView, so the app's last load is unchanged.
        assertEquals(MainActivity.APP_URL + "openurl?go=1&oneid=01012345678", shadowOf(webView).getLastLoadedUrl());

        // A mobile link opens its url parameter in WebViewActivity rather than in this WebView.
        assertTrue(open(webView, "tongtongmarket://mobile?url=" + MainActivity.APP_URL + "event"));
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(MainActivity.APP_URL + "event", second.getStringExtra("url"));

        assertTrue(open(webView, "error://refresh"));
        assertEquals(MainActivity.APP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appLinksOpenTheAppOrItsStorePageAndThePackageLinkGoesToChrome() throws Exception {
        MainActivity activity = Start.launchMain();
        WebView webView = activity.m_webView;
        String appLink = "intent://pay#Intent;scheme=rtomato;package=com.example.rtomato;end";
        shadowOf(webView).setCanGoBack(true);

        assertTrue(open(webView, appLink));
        // The app isn't installed, so its store page opens and the WebView goes back once.
        assertEquals("market://details?id=com.example.rtomato", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.rtomato";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertTrue(open(webView, appLink));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.rtomato", app.getPackage());
        assertEquals("rtomato://pay", app.getDataString());

        // A market: link is started as it is.
        assertTrue(open(webView, "market://details?id=com.example.pay"));
        assertEquals("market://details?id=com.example.pay", shadowOf(activity).getNextStartedActivity().getDataString());

        // The package parameter of an ourchildren link becomes the data of an intent bound to a
        // fixed browser package.
        assertTrue(open(webView, "ourchildren://open?package=" + MainActivity.APP_URL + "kids"));
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals(MainActivity.APP_URL + "kids", chrome.getDataString());
    }

    @Test
    public void pageErrorsShowTheirDialogs() throws Exception {
        MainActivity activity = Start.launchMain();
        WebView webView = activity.m_webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A one-slot array lets the anonymous handler record which of its methods ran.
        String[] answer = {""};

        // an invalid certificate never goes on
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] += "proceed";
            }

            @Override
            public void cancel() {
                answer[0] += "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, MainActivity.APP_URL));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Even the positive button leads only to cancel, never to proceed.
        assertEquals("cancel", answer[0]);

        WebResourceError hostLookup = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        };
        // a part of the page that can't be had doesn't stop the page
        Dialog certificateDialog = ShadowAlertDialog.getLatestDialog();
        client.onReceivedError(webView, request("https://images.example/1.png", false), hostLookup);
        // No new dialog appeared; the latest is still the certificate one.
        assertSame(certificateDialog, ShadowAlertDialog.getLatestDialog());

        // A main-frame failure shows a dialog whose positive button reloads the page once.
        client.onReceivedError(webView, request(MainActivity.APP_URL, true), hostLookup);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void keyboardShowsOnInputPagesOnly() throws Exception {
        MainActivity activity = Start.launchMain();
        WebView webView = activity.m_webView;
        InputMethodManager inputMethodManager =
                (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Makes later loadUrl calls run the client's page callbacks, which decide whether the
        // keyboard shows.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        webView.loadUrl(MainActivity.APP_URL + "mypage");
        shadowOf(Looper.getMainLooper()).idle();
        // mypage leaves the keyboard hidden while login shows it.
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());

        webView.loadUrl(MainActivity.APP_URL + "login");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
    }
}
