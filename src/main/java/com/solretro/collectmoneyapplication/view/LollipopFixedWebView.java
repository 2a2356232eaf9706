/*
 * Each constructor passes its context through getFixedContext before it reaches WebView. On API 21
 * and 22 the view is built on a context made from a blank Configuration. Every other API level
 * gets the caller's context unchanged.
 */
package com.solretro.collectmoneyapplication.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Android 5.0/5.1 上 WebView 与 AppCompat 资源冲突会崩溃, 改用新的 Configuration 上下文创建
 */
public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            // createConfigurationContext returns a new context and leaves the given one and its
            // resources as they were.
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
