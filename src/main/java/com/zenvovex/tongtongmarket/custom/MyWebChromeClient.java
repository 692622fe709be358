/*
 * Handles the browser-side events of the app's WebViews: popup windows, window close, geolocation
 * prompts and HTML file inputs. A file input's callback is stored in the static
 * MyApplication.m_fileCallBack. A chooser then offers gallery images plus camera photo capture,
 * and also video capture unless MyApplication.m_strBrowserIndex is "image". Capture paths are kept
 * in MyApplication.m_cameraPath and m_videoPath. The chooser starts with request code 1, so the
 * hosting Activity's result handling must hand the chosen file to that callback. The Context must
 * be an Activity, since several paths cast it.
 */
package com.zenvovex.tongtongmarket.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.myapp.MyApplication;

import java.io.File;
import java.io.IOException;

public class MyWebChromeClient extends WebChromeClient {
    private final Context m_context;

    public MyWebChromeClient(Context context) {
        m_context = context;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);

        ((Activity)m_context).finish();
    }

    @Override
    public boolean onCreateWindow(WebView view,
                                  boolean isDialog,
                                  boolean isUserGesture,
                                  Message resultMsg) {
        // A popup gets its own WebView with DOM storage, JavaScript and file and content access
        // turned on, plus this same client, so nested popups and file inputs are handled as in the
        // parent.
        WebView newWebView = new WebView(view.getContext());
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        newWebView.setWebChromeClient(this);

        // Handing the new view back through the transport and sending the message lets WebView
        // load the popup into it; returning true reports that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // An origin has no trailing slash, so one is appended before the prefix test; this lets a
        // bare site origin match an APP_URL that ends in a slash. The grant is not remembered (the
        // last argument is false), so each request is decided again.
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        // 앱의 사이트에만 위치를 허용
        callback.invoke(origin, (origin + "/").startsWith(MainActivity.APP_URL), false);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Answers a still-pending callback from an earlier input with null first, so that input is
        // cancelled instead of left waiting; each callback may be answered only once.
        if(MyApplication.m_fileCallBack != null){
            MyApplication.m_fileCallBack.onReceiveValue(null);
        }

        MyApplication.m_fileCallBack = filePathCallback;

        imageChooser();

        // Returning true tells WebView that the app will answer filePathCallback itself.
        return true;
    }

    private void imageChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (takePictureIntent.resolveActivity(m_context.getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = MyApplication.createImageAndVideo("image");

                takePictureIntent.putExtra("PhotoPath", MyApplication.m_cameraPath);
            } catch (IOException ex) {
                Log.e(getClass().getName(), "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                MyApplication.m_cameraPath = photoFile.getAbsolutePath();
                // From Lollipop on, the file is shared through FileProvider with the authority
                // packageName + ".fileprovider", which must match the provider declared for the
                // app; older releases pass a plain file Uri.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String packageName = m_context.getApplicationContext().getPackageName();
                    String authoritiesString = packageName + ".fileprovider";
                    Uri uriForFile = FileProvider.getUriForFile(m_context, authoritiesString, photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                } else{
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
            } else{
                // A capture intent whose output file could not be created is dropped here; one
                // that no app resolves keeps its original form and gets no output file.
                takePictureIntent = null;
            }
        }

        if (takeVideoIntent.resolveActivity(m_context.getPackageManager()) != null) {
            File videoFile = null;

            try {
                videoFile = MyApplication.createImageAndVideo("video");

                takeVideoIntent.putExtra("VideoPath", MyApplication.m_videoPath);
                // Quality 0 requests low-quality video. The size limit is 5 * 1024 * 1024 =
                // 5,242,880 bytes, built as a long because this extra is read as a long.
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)5 * 1024 * 1024);
            } catch (IOException ex) {
                Log.e(getClass().getName(), "Unable to create Video File", ex);
            }

            // Continue only if the File was successfully created
            if (videoFile != null) {
                MyApplication.m_videoPath = videoFile.getAbsolutePath();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String packageName = m_context.getApplicationContext().getPackageName();
                    String authoritiesString = packageName + ".fileprovider";
                    Uri uriForFile = FileProvider.getUriForFile(m_context, authoritiesString, videoFile);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                } else{
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                }
            } else{
                takeVideoIntent = null;
            }
        }

        // The chooser's main target picks existing images from external media storage; the capture
        // intents join it as extra initial choices.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        contentSelectionIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "작업 선택");

        // In image mode, only photo capture is offered alongside the gallery; any other mode adds
        // video capture too.
        if(MyApplication.m_strBrowserIndex.equals("image")){
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        } else {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent, takeVideoIntent});
        }

        ((Activity)m_context).startActivityForResult(chooserIntent, 1);
    }
}
