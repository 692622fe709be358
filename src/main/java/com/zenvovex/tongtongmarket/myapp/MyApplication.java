/*
 * Holds app-wide statics and helpers used by the screens: the application context set in onCreate,
 * the pending WebView file-chooser callback with its capture paths, and the chooser kind set by
 * the page. Around them sit helpers that reset the launcher badge, request location and phone
 * permissions, offer the location settings, turn a chooser result into URIs, create capture files,
 * and parse, check and launch intent: and market: links. Helpers that read m_appContext need
 * onCreate to have run first.
 */
package com.zenvovex.tongtongmarket.myapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvovex.tongtongmarket.service.PropertyManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApplication extends Application {

    public static Context m_appContext;

    /**
     * Held from opening a chooser until onActivityResult answers it once and clears it.
     */
    public static ValueCallback<Uri[]> m_fileCallBack;

    /**
     * Capture file paths that onActivityResult falls back to when the result intent has no data.
     */
    public static String m_cameraPath;

    public static String m_videoPath;

    // "image" leaves the chooser the camera alone
    public static String m_strBrowserIndex = "";

    @Override
    public void onCreate() {
        super.onCreate();

        m_appContext = getApplicationContext();
    }

    /**
     * Stores 0 through PropertyManager, then broadcasts the count with the package and given class
     * name so a receiver of this action can clear that activity's badge.
     */
    public static void setBadgeCountInit(Context context, String className) {
        PropertyManager.getInstance().setBadge_number(0);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", className);

        context.sendBroadcast(intent);
    }

    public static void checkGPS(Activity activity) {
        // Only missing fine location triggers the request, which asks for fine and coarse together
        // under request code 100.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        }
    }

    public static void turnOnGPS(Activity activity) {
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked; the positive button opens the system location
        // settings.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(activity)
                    .setMessage("위치 서비스가 꺼져 있습니다.\n위치 설정으로 이동하시겠습니까?")
                    .setPositiveButton("설정", (dialog, which) ->
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("취소", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    public static void checkPermissionPhone(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Code 101 tells this answer apart from the location request's 100.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
        }
    }

    // 파일 선택 결과: 고른 파일, 없으면 방금 찍은 사진이나 동영상, 취소면 null
    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 with a pending callback is handled, so a repeat result for the same
        // chooser is ignored.
        if (requestCode != 1 || m_fileCallBack == null)
            return;

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.getData() != null) {
                results = new Uri[]{intent.getData()};
            } else {
                // An empty or missing camera file (length 0) falls through to m_videoPath; with
                // both unusable the page gets null.
                String strPath = m_cameraPath != null && new File(m_cameraPath).length() > 0 ? m_cameraPath : m_videoPath;

                if (strPath != null)
                    results = new Uri[]{Uri.fromFile(new File(strPath))};
            }
        }

        // Null tells the page the choice was cancelled; clearing the callback stops a second
        // answer.
        m_fileCallBack.onReceiveValue(results);
        m_fileCallBack = null;
    }

    public static File createImageAndVideo(String kind) throws IOException {
        boolean isImage = kind.equals("image");
        // Names look like JPEG_<yyyyMMdd_HHmmss>_<random>.jpg; createTempFile adds the random
        // part, so two captures in one second still differ.
        String strTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        // Any kind other than "image" is treated as video; the app-specific directory needs no
        // storage permission.
        File storageDir = m_appContext.getExternalFilesDir(isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);

        return File.createTempFile((isImage ? "JPEG_" : "VIDEO_") + strTime + "_", isImage ? ".jpg" : ".mp4", storageDir);
    }

    public static Intent parse(String url) {
        try {
            // Reads the intent:...#Intent;...;end form; a malformed URI yields an empty Intent,
            // whose null package makes isExistPackage false.
            return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return new Intent();
        }
    }

    public static boolean isIntent(String url) {
        return url.startsWith("intent:");
    }

    public static boolean isMarket(String url) {
        return url.startsWith("market:");
    }

    public static boolean appInstalledOrNot(String url) {
        return isExistPackage(parse(url), m_appContext);
    }

    /**
     * True when any activity resolves the intent, unlike isExistPackage, which asks only whether
     * the named package is installed.
     */
    public static boolean isExistInfo(Intent intent, Context context) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isExistPackage(Intent intent, Context context) {
        // A link without a package can't be checked, so it counts as not installed.
        if (intent.getPackage() == null)
            return false;

        try {
            context.getPackageManager().getPackageInfo(intent.getPackage(), 0);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void gotoMarket(Intent intent, Context context) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())), context);
    }

    public static boolean start(Intent intent, Context context) {
        // Returns false instead of throwing when nothing handles the intent.
        try {
            context.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
