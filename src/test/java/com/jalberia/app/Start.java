package com.jalberia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android does (MainActivity created, started, resumed) and
 * prints its log lines. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // Every device has a WebView package; Capacitor's bridge asks for it.
        android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started: bridge on " + activity.getBridge().getLocalServer().getBasePath() + " at " + activity.getBridge().getAppUrl()
                );
        System.out.println("SecurityGuard: toast \"" + ShadowToast.getTextOfLatestToast()
                + "\", finishing=" + activity.isFinishing());
    }
}
