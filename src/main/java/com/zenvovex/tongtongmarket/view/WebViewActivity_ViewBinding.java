/*
 * Binds the view with id webView to WebViewActivity.m_webView, taken from the window's decor view
 * by default or from a given view; unbind clears the field and the target, so a second unbind
 * throws IllegalStateException.
 */
package com.zenvovex.tongtongmarket.view;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvovex.tongtongmarket.R;

public class WebViewActivity_ViewBinding implements Unbinder {
    private WebViewActivity target;

    public WebViewActivity_ViewBinding(WebViewActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;

        // Throws if the view is missing or isn't a WebView; the string names the field in that
        // message.
        target.m_webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'm_webView'", WebView.class);
    }

    @Override
    public void unbind() {
        WebViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_webView = null;
    }
}
