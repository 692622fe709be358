/*
 * Tests, under Robolectric, the second screen that MainActivity opens. openSecondScreen feeds a
 * mobile?url= link to the main WebView, then launches the activity the main screen started. The
 * tests cover how the screen loads and sets up its WebView, its transition animations, the
 * back-key rules keyed on the current URL, the PayAppBridge "close" message, and the app-scheme
 * links handled inside the second screen itself.
 */
package com.zenvovex.tongtongmarket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.MyWebViewClientTest;
import com.zenvovex.tongtongmarket.R;
import com.zenvovex.tongtongmarket.Start;
import com.zenvovex.tongtongmarket.interfaces.AppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    // the main screen opens the second one from a page's ://mobile?url= link
    private static WebViewActivity openSecondScreen(String url) throws Exception {
        MainActivity main = Start.launchMain();
        MyWebViewClientTest.open(main.m_webView, "tongtongmarket://mobile?url=" + url);
        // The cast holds only if the main screen started a WebViewActivity for this link.
        return (WebViewActivity) Start.launch(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void secondScreenLoadsItsLinkAndClosesWithItsAnimations() throws Exception {
        WebViewActivity activity = openSecondScreen(MainActivity.APP_URL + "event");
        WebView webView = activity.m_webView;

        assertEquals(MainActivity.APP_URL + "event", shadowOf(webView).getLastLoadedUrl());
        // The bridge is registered under the same name as on the main screen, so the same page
        // scripts work here.
        assertTrue(shadowOf(webView).getJavascriptInterface("tongtongmarket") instanceof AppInterface);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        // Opening uses the push_left animations; closing switches to end_enter and end_exit.
        assertEquals(R.anim.push_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.push_left_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        // The client does not take over the main page's URL; instead, the second screen finishes
        // so that the main screen shows it.
        assertFalse(MyWebViewClientTest.open(webView, MainActivity.APP_URL + "main"));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.end_enter, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.end_exit, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void backFollowsTheSecondScreenRules() throws Exception {
        WebViewActivity activity = openSecondScreen(MainActivity.APP_URL + "event");
        WebView webView = activity.m_webView;
        // Makes history available, so a plain goBack would happen unless a rule replaces it.
        shadowOf(webView).setCanGoBack(true);
        // Each pair is the page being shown and the page the back key loads in its place.
        String[][] rules = {{"bidding_order_complete", "main"}, {"purchase_list", "mypage"}, {"sale_list", "mypage"},
                {"account_list", "myprofile"}};

        for (String[] rule : rules) {
            webView.loadUrl(MainActivity.APP_URL + rule[0]);
            activity.onBackPressed();
            // rule[0] is the failure message, so a failing assertion names the rule that broke.
            assertEquals(rule[0], MainActivity.APP_URL + rule[1], shadowOf(webView).getLastLoadedUrl());
        }

        // A page without a rule falls back to one goBack, and the screen stays open.
        webView.loadUrl(MainActivity.APP_URL + "product/1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // order_complete finishes the screen even though history is available.
        webView.loadUrl(MainActivity.APP_URL + "order_complete");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // the page asks to close: the same as the back key
        activity = openSecondScreen(MainActivity.APP_URL + "main");
        ((WebViewActivity.WebViewInterface) shadowOf(activity.m_webView).getJavascriptInterface("PayAppBridge")).sendMsg("close");
        // The close only takes effect after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOfTheSecondScreenLoadCloseOrGoBack() throws Exception {
        WebViewActivity activity = openSecondScreen(MainActivity.APP_URL + "event");
        WebView webView = activity.m_webView;

        // Inside the second screen, a mobile?url= link loads in the same WebView instead of
        // opening another screen.
        assertTrue(MyWebViewClientTest.open(webView, "tongtongmarket://mobile?url=" + MainActivity.APP_URL + "detail"));
        assertEquals(MainActivity.APP_URL + "detail", shadowOf(webView).getLastLoadedUrl());

        // Completes the page-load callbacks before the close?url= link is sent. That link loads
        // its URL and clears history once the looper has run.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        assertTrue(MyWebViewClientTest.open(webView, "tongtongmarket://close?url=" + MainActivity.APP_URL + "mypage"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.APP_URL + "mypage", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        shadowOf(webView).setCanGoBack(true);
        // A bare close goes back while history exists, and finishes the screen once there is none.
        assertTrue(MyWebViewClientTest.open(webView, "tongtongmarket://close"));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        assertTrue(MyWebViewClientTest.open(webView, "tongtongmarket://close"));
        assertTrue(activity.isFinishing());
    }
}
