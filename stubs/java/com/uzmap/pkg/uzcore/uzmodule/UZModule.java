/*
 * Stand-in for the hybrid-app engine's module base class (not served by any registry).
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.Map;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** Called by the engine when the page goes away. */
    protected void onClean() {
    }

    public Context getContext() {
        return webView.context;
    }

    public String getFeatureValue(String module, String key) {
        Map<String, String> params = webView.features == null ? null : webView.features.get(module);
        return params == null ? null : params.get(key);
    }

    /** The window is one plain container: fixedOn and fixed don't change where the view goes. */
    public void insertViewToCurWindow(View view, ViewGroup.LayoutParams lp, String fixedOn, boolean fixed) {
        webView.window.addView(view, lp);
    }

    public void removeViewFromCurWindow(View view) {
        webView.window.removeView(view);
    }
}
