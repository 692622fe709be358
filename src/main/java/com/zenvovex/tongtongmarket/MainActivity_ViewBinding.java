/*
 * Binds MainActivity's two view fields by looking up their ids in a root view and clears them
 * again on unbind.
 */
package com.zenvovex.tongtongmarket;

import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target) {
        // Uses the window's decor view as the search root, so setContentView must already have
        // run.
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // The lookup throws if the id is missing or the view has a different type.
        target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
        target.m_webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'm_webView'", WebView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // target is nulled after the first call, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.refreshLayout = null;
        target.m_webView = null;
    }
}
