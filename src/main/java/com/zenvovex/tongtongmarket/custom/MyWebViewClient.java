package com.zenvovex.tongtongmarket.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Process;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.myapp.MyApplication;
import com.zenvovex.tongtongmarket.view.WebViewActivity;

import java.util.Objects;

public class MyWebViewClient extends WebViewClient {
    private final Context m_context;

    public  MyWebViewClient(Context context){
        m_context = context;
    }

    @Override
    public void onReceivedSslError(WebView view,
                                   SslErrorHandler handler,
                                   SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        String message = "유효하지 않는 인증서 입니다.\n연결을 취소합니다.";
        builder.setMessage(message);
        // Both buttons call cancel and proceed is never called, so a page with a certificate error
        // is not loaded.
        builder.setPositiveButton("확인", (dialog, which) -> handler.cancel());
        builder.setNegativeButton("취소", (dialog, which) -> handler.cancel());

        AlertDialog dialog = builder.create();

        if (!((Activity)m_context).isFinishing())
            dialog.show();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Only a failed host lookup for the top-level page shows the dialog; failures of images,
        // scripts or frames, and other error codes, are ignored.
        if(request.isForMainFrame() && error.getErrorCode() == ERROR_HOST_LOOKUP){
            view.stopLoading();

            // Retry reloads the same view, while quit kills the whole app process instead of
            // finishing one Activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setTitle("알림").setMessage("네트워크 연결이 원활하지 않습니다.")
                    .setPositiveButton("재접속", (dialog, which) -> view.reload())
                    .setNegativeButton("종료", (dialog, id) -> Process.killProcess(Process.myPid()));

            AlertDialog dialog = builder.create();

            if (!((Activity)m_context).isFinishing())
                dialog.show();
        }
    }

    // 네트워크 URL은 웹뷰가 그대로 로드(false, openurl은 전화번호를 붙여 다시 로드), 그 외 스킴은 앱에서 직접 처리(true)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        String scheme = uri.getScheme();
        String host = uri.getHost();

        if(URLUtil.isNetworkUrl(url)){
            // A WebViewActivity that navigates to the main page closes itself, yet the method
            // still returns false, so the WebView starts that load as the Activity goes away.
            if(m_context instanceof WebViewActivity && url.equals(MainActivity.APP_URL + "main")){
                ((Activity)m_context).finish();
            }

            if(m_context instanceof MainActivity){
                SharedPreferences spfLoginInfo = m_context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
                String strPhone = spfLoginInfo.getString("phone", "");

                // 저장된 전화번호는 앱의 사이트에만 보냄
                if(url.startsWith(MainActivity.APP_URL) && url.contains("openurl")){
                    MainActivity mainActivity = (MainActivity)MainActivity.m_mainContext;
                    // Appends oneid with ? when the link has no query and with & otherwise, so
                    // .../openurl becomes .../openurl?oneid=PHONE and .../openurl?a=1 becomes
                    // .../openurl?a=1&oneid=PHONE. The phone is "" when none is saved. The page
                    // loads into MainActivity's static m_webView, and returning true stops the
                    // original load.
                    mainActivity.m_webView.loadUrl(url + (uri.getQuery() == null ? "?" : "&") + "oneid=" + strPhone);

                    return true;
                }
            }

            return false;
        } else{
            // For an ourchildren link with exactly one package= part, the text after that part is
            // parsed as a Uri and opened in a fixed browser package.
            if(url.contains("ourchildren") && (url.split("package=").length == 2)){
                final String _appPackageName = url.split("package=")[1];

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.android.chrome");
                intent.setData(Uri.parse(_appPackageName));

                return MyApplication.start(intent, m_context);
            }

            Intent intent = MyApplication.parse(url);
            // Clearing the component and selector means the parsed intent resolves only by its
            // action, data and categories, not by a target named inside the link; BROWSABLE limits
            // it to activities that accept browser-launched intents.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            // The checks run in order: appInstalledOrNot, then isIntent, then isMarket. A direct
            // start here, or a call to gotoMarket below, falls through to the scheme checks that
            // follow and ends by returning true.
            if (MyApplication.appInstalledOrNot(url)){
                m_context.startActivity(intent);
            } else if(MyApplication.isIntent(url)){
                if(url.contains("tongtong") ||
                        url.contains("tongtongmall1") ||
                        url.contains("tongtongmarket") ||
                        url.contains("rtomato") ||
                        url.contains("stockclient") ||
                        url.contains("newstong") ||
                        url.contains("etomatoapp") ||
                        url.contains("tomatopass")){
                    view.goBack();
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if(!(MyApplication.isExistInfo(intent, m_context) || (MyApplication.isExistPackage(intent, m_context)))){
                    MyApplication.gotoMarket(intent, m_context);
                } else{
                    return MyApplication.start(intent, m_context);
                }
            } else if(MyApplication.isMarket(url)){
                if(url.contains("tongtong") ||
                        url.contains("tongtongmall1") ||
                        url.contains("tongtongmarket") ||
                        url.contains("rtomato") ||
                        url.contains("stockclient") ||
                        url.contains("newstong") ||
                        url.contains("etomatoapp") ||
                        url.contains("tomatopass")){
                    view.goBack();
                }

                return MyApplication.start(intent, m_context);
            }

            if(m_context instanceof MainActivity){
                if (scheme.startsWith("tongtongmarket")) {
                    String strURL = uri.getQueryParameter("url");

                    if (host.equals("mobile")) {
                        Intent webViewIntent = new Intent(m_context, WebViewActivity.class);
                        webViewIntent.putExtra("url", strURL);

                        m_context.startActivity(webViewIntent);
                    }
                } else if(scheme.startsWith("error")){
                    if(host.equals("refresh")){
                        view.loadUrl(MainActivity.APP_URL);
                    }
                }
            } else{
                // For any other owner, mobile loads the url in place. close with no url goes back,
                // or finishes when there is no history. close with a url loads it and sets
                // m_clearHistory, so that page becomes the start of history.
                if (scheme.startsWith("tongtongmarket")){
                    String strURL = uri.getQueryParameter("url");

                    if(host.equals("mobile")) {
                        view.loadUrl(strURL);
                    } else if(host.equals("close")) {
                        if(TextUtils.isEmpty(strURL)){
                            if(view.canGoBack()){
                                view.goBack();
                            } else{
                                ((Activity)m_context).finish();
                            }
                        } else{
                            m_clearHistory = true;

                            view.loadUrl(strURL);
                        }
                    }
                }
            }
        }

        return true;
    }

    //새로고침 컨트롤
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        MainActivity mainActivity = (MainActivity)MainActivity.m_mainContext;
        // Pull-to-refresh is enabled only while the view's current URL is exactly APP_URL +
        // "main"; the check reads view.getUrl(), not the url argument.
        if(m_context instanceof MainActivity)
            mainActivity.refreshLayout.setEnabled(view.getUrl().equals(MainActivity.APP_URL + "main"));
    }

    /**
     * Set only by a close command that carries a url, and consumed by the next onPageFinished, so
     * history is cleared once, after the new page has loaded.
     */
    private boolean m_clearHistory;
    // close 후 이동한 페이지의 로딩이 끝나면 히스토리를 지움
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Writes cookies to persistent storage after every page, so they survive the process being
        // killed.
        CookieManager.getInstance().flush();

        MainActivity mainActivity = (MainActivity)MainActivity.m_mainContext;
        if(m_context instanceof MainActivity)
            mainActivity.refreshLayout.setRefreshing(false);

        if(m_clearHistory){
            m_clearHistory = false;

            view.clearHistory();
        }

        // search_input must match exactly, while the other pages match as substrings, so those
        // pages still raise the keyboard when their URLs carry queries or suffixes.
        if(
                view.getUrl().equals(MainActivity.APP_URL + "search_input") ||
                        view.getUrl().contains(MainActivity.APP_URL + "auth_input") ||
                        view.getUrl().contains(MainActivity.APP_URL + "password_setting") ||
                        view.getUrl().contains(MainActivity.APP_URL + "password") ||
                        view.getUrl().contains(MainActivity.APP_URL + "login") ||
                        view.getUrl().contains(MainActivity.APP_URL + "phone_input") ||
                        view.getUrl().contains(MainActivity.APP_URL + "point_transfer")
        ){
            InputMethodManager inputMethodManager = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // requireNonNull throws if the input method service is unavailable; flags 0 makes a
            // plain request to show the keyboard for the WebView.
            Objects.requireNonNull(inputMethodManager).showSoftInput(view, 0);
        }
    }
}
