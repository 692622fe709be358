/*
 * Robolectric tests that launch MainActivity through Start's helpers and check it from outside:
 * the loaded URL, WebView settings and bridges, deep and push links, the push token,
 * swipe-to-refresh, the back-key rules, the page's close request, the badge reset and the prompts
 * at start. Most checks read the shadow WebView's record of loads, reloads and goBack calls or the
 * activity's next started intent, idling the main looper first so that posted work has run.
 */
package com.zenvovex.tongtongmarket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenvovex.tongtongmarket.interfaces.AppInterface;
import com.zenvovex.tongtongmarket.service.PropertyManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application whose preferences and broadcasts the activity writes to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static AppInterface bridge(MainActivity activity) {
        // The cast fails the test if another type was registered under "tongtongmarket".
        return (AppInterface) shadowOf(activity.m_webView).getJavascriptInterface("tongtongmarket");
    }

    @Test
    public void opensTheShopSiteWithItsSettingsAndBridges() throws Exception {
        MainActivity activity = Start.launchMain();
        WebSettings settings = activity.m_webView.getSettings();

        assertEquals(MainActivity.APP_URL, shadowOf(activity.m_webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The app's markers are appended to the default user agent after a space.
        assertTrue(settings.getUserAgentString().endsWith(" APP_ANDROID WEBVIEW_TONGTONGMARKET"));
        // 100 percent text zoom keeps the page's font size fixed.
        assertEquals(100, settings.getTextZoom());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(activity.m_webView).getJavascriptInterface("PayAppBridge") instanceof MainActivity.WebViewInterface);
        assertNotNull(bridge(activity));
    }

    @Test
    public void deepLinkCarriesPhoneAndFromToTheSite() throws Exception {
        MainActivity activity = (MainActivity) Start.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("tongtongmarket://open?phone=01012345678&from=sms")));
        // The deep link's query is carried unchanged after the site address, an empty phone
        // included.
        assertEquals("https://www.sampleshop.example?phone=01012345678&from=sms",
                shadowOf(activity.m_webView).getLastLoadedUrl());

        activity = (MainActivity) Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tongtongmarket://open?phone=&from=sms")));
        assertEquals("https://www.sampleshop.example?phone=&from=sms", shadowOf(activity.m_webView).getLastLoadedUrl());
    }

    @Test
    public void pushLinkReachesThePage() throws Exception {
        // The url extra, as a push notification's intent carries it, is what the page reads back
        // through getPushLink.
        MainActivity activity = (MainActivity) Start.launch(
                new Intent(app, MainActivity.class).putExtra("url", MainActivity.APP_URL + "event/7"));

        assertEquals(MainActivity.APP_URL + "event/7", bridge(activity).getPushLink());
    }

    @Test
    public void arrivingPushTokenIsKeptAndReadByThePage() throws Exception {
        // Firebase's own token cache, as a token that arrived earlier leaves it
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|1|*", "{\"token\":\"token-1\",\"appVersion\":\"44\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
        // A device that ran Firebase before also has this marker file in the no-backup directory,
        // so it is made alongside the cache.
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();

        MainActivity activity = Start.launchMain();
        SharedPreferences pref = app.getSharedPreferences("app_info", Context.MODE_PRIVATE);
        // The token arrives on another thread, so the loop waits up to 500 × 10 ms = 5 s, idling
        // the main looper each turn, until the activity has saved it.
        for (int i = 0; i < 500 && !pref.contains("push_token"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The activity stores it under push_token in app_info, the preferences the bridge reads.
        assertEquals("token-1", pref.getString("push_token", null));
        assertEquals("token-1", bridge(activity).getPushToken());
    }

    @Test
    public void swipeReloadsAndRefreshIsOnlyOnTheMainPage() throws Exception {
        MainActivity activity = Start.launchMain();
        WebView webView = activity.m_webView;

        // what the layout calls when a swipe ends (Robolectric draws no frames, so its spinner never ends one)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The layout is put into its refreshing state before the listener is called directly.
        activity.refreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout)).onRefresh();
        // A swipe reloads the current page once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // From here on, each loadUrl also runs the client's page callbacks, which the refresh
        // checks below depend on.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(MainActivity.APP_URL + "main");
        shadowOf(Looper.getMainLooper()).idle();
        // On the main page swiping stays enabled and the finished load stops the spinner.
        assertTrue(activity.refreshLayout.isEnabled());
        assertFalse(activity.refreshLayout.isRefreshing());

        webView.loadUrl(MainActivity.APP_URL + "mypage");
        shadowOf(Looper.getMainLooper()).idle();
        // Another page, e.g. mypage, turns swipe-to-refresh off.
        assertFalse(activity.refreshLayout.isEnabled());
    }

    @Test
    public void backOnTheMainPageWarnsThenClosesWithinTheInterval() throws Exception {
        MainActivity activity = Start.launchMain();
        activity.m_webView.loadUrl(MainActivity.APP_URL + "main");

        activity.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After the 2000 ms window has passed the next press only warns again, and the press right
        // after it, within the new window, closes.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFollowsThePageRules() throws Exception {
        MainActivity activity = Start.launchMain();
        // With history available a page without a rule goes back; the listed pages load a fixed
        // page instead.
        shadowOf(activity.m_webView).setCanGoBack(true);
        String[][] rules = {{"order_complete", "main"}, {"bidding_order_complete", "main"}, {"purchase_list", "mypage"},
                {"sale_list", "mypage"}, {"account_list", "myprofile"}, {"cancel_complete", "purchase_list"}};

        for (String[] rule : rules) {
            activity.m_webView.loadUrl(MainActivity.APP_URL + rule[0]);
            activity.onBackPressed();
            // rule[0] is the failure message; e.g. back on order_complete loads APP_URL + "main".
            assertEquals(rule[0], MainActivity.APP_URL + rule[1], shadowOf(activity.m_webView).getLastLoadedUrl());
        }

        activity.m_webView.loadUrl(MainActivity.APP_URL + "product/1");
        activity.onBackPressed();
        // product/1 has no rule, so back steps through history once.
        assertEquals(1, shadowOf(activity.m_webView).getGoBackInvocations());
    }

    @Test
    public void pageAsksToCloseAsTheBackKey() throws Exception {
        MainActivity activity = Start.launchMain();
        activity.m_webView.loadUrl(MainActivity.APP_URL + "main");
        MainActivity.WebViewInterface pay = (MainActivity.WebViewInterface) shadowOf(activity.m_webView).getJavascriptInterface("PayAppBridge");

        // Two close messages act as two back presses on the main page, the second within the
        // window.
        pay.sendMsg("close");
        pay.sendMsg("close");
        // Runs the work the bridge posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void startResetsTheBadge() throws Exception {
        Start.launchMain();
        // A nonzero count that the next start must reset.
        PropertyManager.getInstance().setBadge_number(5);

        Start.launchMain();

        assertEquals(0, PropertyManager.getInstance().get_badge_number());
        // Index 1 is the second launch's broadcast; the first launch sent its own.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", broadcast.getAction());
        assertEquals(0, broadcast.getIntExtra("badge_count", -1));
        assertEquals(MainActivity.class.getName(), broadcast.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void startAsksForPermissionsAndOffersLocationSettings() throws Exception {
        // Robolectric records a permission request as a started activity carrying the requested
        // names in this extra.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        MainActivity activity = Start.launchMain();
        // Without fine location the first request is the location pair, and no location dialog
        // shows.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra(names));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once fine location is granted, the next start's first request is for phone state.
        activity = Start.launchMain();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra(names));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both permissions granted and GPS off, the start shows the location-settings dialog.
        activity = Start.launchMain();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
