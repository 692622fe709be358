/*
 * Tests, under Robolectric, the WebChromeClient that the main screen installs on its WebView: file
 * inputs, pop-up windows and geolocation prompts. Each test launches MainActivity through
 * Start.launchMain, takes the client from the WebView's shadow and calls its callbacks directly. A
 * file chooser's answer is delivered through the activity shadow's receiveResult and lands in the
 * shared received slot. showFileChooser must run before receiveResult, because it supplies the
 * chooser intent that the result is matched against.
 */
package com.zenvovex.tongtongmarket.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.Start;
import com.zenvovex.tongtongmarket.interfaces.AppInterface;
import com.zenvovex.tongtongmarket.myapp.MyApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWebChromeClientTest {
    /**
     * One-element array, so the ValueCallback lambda can store the URIs it is handed. Each answer
     * overwrites it, and a cancelled chooser leaves null.
     */
    private final Uri[][] received = {null};

    // the page's file input asks for a file of the kind it told the bridge; returns the chooser started for it
    private Intent showFileChooser(MainActivity activity, String kind) {
        ((AppInterface) shadowOf(activity.m_webView).getJavascriptInterface("tongtongmarket")).setBrowserIndex(kind);
        WebChromeClient chrome = shadowOf(activity.m_webView).getWebChromeClient();
        // The FileChooserParams are null, so the only thing that tells the client which kind of
        // file is wanted is the kind set on the bridge. The client must return true to take
        // ownership of the callback.
        assertTrue(chrome.onShowFileChooser(activity.m_webView, value -> received[0] = value, null));
        // Takes the next activity started for a result, which is the chooser started by this
        // request.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileInputGetsThePhotoJustShot() throws Exception {
        MainActivity activity = Start.launchMain();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }

        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        // A gallery that answers ACTION_PICK for image/jpeg; the chooser's main intent is expected
        // to resolve to it.
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK, "image/jpeg");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, pick);

        Intent chooser = showFileChooser(activity, "video");
        Intent galleryPick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(gallery, galleryPick.resolveActivity(activity.getPackageManager()));
        // With the "video" kind, the chooser offers two capture intents besides the gallery pick.
        Intent[] initial = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(2, initial.length);
        Uri output = initial[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The first capture intent writes its output through the app's FileProvider authority,
        // which is the package name plus ".fileprovider".
        assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());

        Files.write(new File(MyApplication.m_cameraPath).toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.fromFile(new File(MyApplication.m_cameraPath))}, received[0]);
    }

    @Test
    public void chooserAnswersThePickedFileOrNullAndAnImageInputGetsTheCameraAlone() throws Exception {
        MainActivity activity = Start.launchMain();
        Uri picked = Uri.parse("content://media/external/images/media/1");

        Intent chooser = showFileChooser(activity, "image");
        // With the "image" kind, only one capture intent is offered.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // A picked content URI in the result data comes back as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chooser = showFileChooser(activity, "");
        // Cancelling with the empty kind must reset the slot to null, replacing the URI picked
        // earlier.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void popUpWindowIsHandedOverAndClosesTheScreenAndLocationIsGranted() throws Exception {
        MainActivity activity = Start.launchMain();
        WebView webView = activity.m_webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        boolean[] granted = {false};

        // The request is for a non-dialog window opened by a user gesture. The message carries the
        // transport on a main-looper handler, and the client must put a new WebView into the
        // transport.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popUp = transport.getWebView();
        assertNotSame(webView, popUp);
        assertTrue(popUp.getSettings().getJavaScriptEnabled());

        // Only the app's own origin is granted location; any other origin gets allow set to false.
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.APP_URL, (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> granted[0] = allow);
        assertFalse(granted[0]);

        // Closing the pop-up finishes the whole activity, not just the pop-up.
        chrome.onCloseWindow(popUp);
        assertTrue(activity.isFinishing());
    }
}
