package com.adjust.sdk.bridge;

import android.app.Application;
import android.webkit.WebView;

/**
 * Stand-in for Adjust's web bridge, which no registry serves: it keeps the app and the web view
 * it is given and is the page's "AdjustBridge" interface, with nothing to forward to Adjust.
 */
public class AdjustBridge {
    private static final AdjustBridge defaultInstance = new AdjustBridge();

    private static Application application;

    private static WebView webView;

    public static void setApplicationContext(Application app) {
        application = app;
    }

    public static void setWebView(WebView view) {
        webView = view;
    }

    public static AdjustBridge getDefaultInstance() {
        return defaultInstance;
    }
}
