/*
 * Gives the page's JavaScript, through its @JavascriptInterface methods, the stored push token and
 * the push link given at construction, and lets the page save the login phone to the "login_info"
 * preferences and set the file-chooser kind held in a MyApplication static.
 */
package com.zenvovex.tongtongmarket.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.zenvovex.tongtongmarket.myapp.MyApplication;

// 페이지가 부르는 브릿지: 푸시 토큰과 푸시 링크를 읽고, 로그인한 전화번호와 파일 선택 종류를 알려줌
public class AppInterface {
    private final Context m_context;
    private final SharedPreferences m_pref;
    private final String m_strLink;

    public AppInterface(Context context, SharedPreferences pref, String strLink) {
        m_context = context;
        m_pref = pref;
        m_strLink = strLink;
    }

    @JavascriptInterface
    public String getPushToken() {
        // Empty string while no token is stored in the given preferences.
        return m_pref.getString("push_token", "");
    }

    @JavascriptInterface
    public String getPushLink() {
        return m_strLink;
    }

    @JavascriptInterface
    public void setPhone(String strPhone) {
        m_context.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit().putString("phone", strPhone).apply();
    }

    @JavascriptInterface
    public void setBrowserIndex(String strIndex) {
        // Kept in a static, so it outlasts this object and holds app-wide until the page sets it
        // again.
        MyApplication.m_strBrowserIndex = strIndex;
    }
}
