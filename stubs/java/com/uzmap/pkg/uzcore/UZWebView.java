/*
 * Stand-in for the hybrid-app engine's web view (not served by any registry): what a module is
 * built with - a Context, the app window's container and the feature config (module -> key -> value).
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public class UZWebView {
    public final Context context;
    public final ViewGroup window;
    public final Map<String, Map<String, String>> features;

    public UZWebView(Context context, ViewGroup window, Map<String, Map<String, String>> features) {
        this.context = context;
        this.window = window;
        this.features = features;
    }
}
