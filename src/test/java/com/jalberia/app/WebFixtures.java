package com.jalberia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** What the WebView hands MainActivity's clients, and bundles laid out as H5BundleStore reads them. */
final class WebFixtures {
    private WebFixtures() {}

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net::ERR_" + code; }
        };
    }

    static WebViewClient client(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getWebViewClient();
    }

    /** The body MainActivity's client answers for url, or null where it leaves the request to the network. */
    static String load(MainActivity a, String url, boolean mainFrame) throws Exception {
        WebView wv = a.getBridge().getWebView();
        WebResourceResponse r = client(a).shouldInterceptRequest(wv, request(url, mainFrame));
        if (r == null || r.getData() == null) return null;
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Writes files/h5/N/index.html (and more files, path then content). */
    static void bundle(Context c, int version, String... files) throws Exception {
        File dir = H5BundleStore.dir(c, version);
        write(new File(dir, "index.html"), "<html><head></head><body>bundle v" + version + "</body></html>");
        for (int i = 0; i + 1 < files.length; i += 2) write(new File(dir, files[i]), files[i + 1]);
    }

    static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
