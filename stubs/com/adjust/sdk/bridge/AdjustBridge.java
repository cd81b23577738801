package com.adjust.sdk.bridge;

import android.app.Application;
import android.webkit.WebView;

/**
 * Stand-in for Adjust's web bridge, which no registry serves: the page's "AdjustBridge"
 * interface, with nothing to forward to Adjust.
 */
public class AdjustBridge {
    private static final AdjustBridge defaultInstance = new AdjustBridge();

    public static void setApplicationContext(Application application) {
    }

    public static void setWebView(WebView webView) {
    }

    public static AdjustBridge getDefaultInstance() {
        return defaultInstance;
    }
}
