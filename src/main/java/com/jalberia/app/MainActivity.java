/*
 * Hosts a Capacitor bridge WebView and decides, request by request, whether the app's main
 * document and its resources come from the network or from a content bundle held by H5BundleStore.
 * A 15 s watchdog and the WebViewClient error callbacks move a failing remote load to local
 * content, and move a failing local bundle to an older version through H5BundleSync.rollback.
 * Volatile flags shared by the request-interception path and the main-looper handler record which
 * path the current load took. A splash stays up until a probe finds a mounted uni-page, and bundle
 * sync waits for a consent flag in localStorage. File picking, permission prompts, tel links, back
 * presses and push-intent navigation all go through the same WebView.
 */
package com.jalberia.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

import java.io.File;

import kotlin.Unit;

public class MainActivity extends BridgeActivity {
    /**
     * Set true in onStart and then follows window focus. It is public static so other classes can
     * read it without an instance.
     */
    public static volatile boolean isForeground = false;

    /**
     * Holds the WebView's file-chooser callback from starting the picker until onActivityResult.
     * Being static, it belongs to no single activity instance; a null here at result time is
     * logged as a lost callback.
     */
    private static ValueCallback<Uri[]> pendingFileCallback;

    private H5BundleStore h5Store;
    /**
     * When true, sub-resource requests of the current page are looked up in the local bundle. It
     * is set on every main-frame request and by both recovery paths.
     */
    private volatile boolean h5LocalSession = false;
    /**
     * True only once the main document was actually returned from the bundle. Main-frame errors
     * then count against the bundle (rollback) instead of the network (offline switch).
     */
    private volatile boolean h5ServedLocally = false;
    /**
     * Bundle version of the current main document, or -1 when it came from the network. A value of
     * 0 or less leaves nothing older to roll back to.
     */
    private volatile int     h5ServedVersion = -1;
    /**
     * Set by fallbackToLocal and never cleared here, so the switch to offline content happens at
     * most once per activity instance and every later main-frame request goes local.
     */
    private volatile boolean h5Offline = false;
    /**
     * Allows at most one rollback per activity instance.
     */
    private volatile boolean h5RolledBack = false;
    private volatile boolean h5MainFrameDone = false;
    private volatile boolean h5Mounted = false;
    /**
     * Main-looper handler. The watchdog, the polls and all reload work run here, while WebView
     * calls shouldInterceptRequest off the main thread, which is why the shared flags are
     * volatile.
     */
    private final Handler h5Handler = new Handler(Looper.getMainLooper());
    /**
     * Falls back only if the page has not finished, the offline switch has not happened and the
     * document was not served locally, so a slow local load is never taken for a network failure.
     */
    private final Runnable h5Watchdog = new Runnable() {
        public void run() {
            if (!h5MainFrameDone && !h5Offline && !h5ServedLocally) {
                fallbackToLocal("15s 超时：主文档既没加载完成，也没被本地接管");
            }
        }
    };
    private static final String TAG_H5 = "MMFH5";
    /** Answers "ok" once a uni-page has mounted. The splash and the bundle health check both ask it. */
    private static final String UNI_PAGE_PROBE =
        "(function(){try{return (document.querySelector('uni-page[data-page]'))?'ok':'no';}catch(e){return 'no';}})()";
    /**
     * Request code matched in onActivityResult to tell the image picker's result apart. Other
     * codes go to the superclass.
     */
    private static final int MMF_FILE_PICK = 10001;

    private static final int MMF_PERM_REQ = 10002;

    /**
     * The no-argument form asks only for the default set, fine and coarse location.
     */
    private void requestRuntimePermissions() { requestRuntimePermissions(null); }

    /** The two origins the app's own pages load from, the only ones given location, microphone or camera. */
    private static boolean isAppOrigin(String origin) {
        return origin.equals("https://localhost") || origin.equals("capacitor://localhost");
    }

    /**
     * Maps WebView resource names to Android permissions: audio capture to RECORD_AUDIO, video
     * capture to CAMERA, other names to nothing. A null or empty list means location instead. Only
     * permissions not yet granted are requested, each once, in a single call, and nothing is
     * requested when all are held. Example: audio plus video with CAMERA already granted requests
     * only RECORD_AUDIO. Any exception is swallowed.
     */
    private void requestRuntimePermissions(String[] webResources) {
        try {
            java.util.List<String> need = new java.util.ArrayList<>();
            boolean defaultSet = (webResources == null || webResources.length == 0);
            // An empty array lets the loop below run without a null check.
            if (defaultSet) webResources = new String[0];
            for (String wr : webResources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(wr)) {
                    need.add(Manifest.permission.RECORD_AUDIO);
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(wr)) {
                    need.add(Manifest.permission.CAMERA);
                }
            }
            if (defaultSet) {

                need.add(Manifest.permission.ACCESS_FINE_LOCATION);
                need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            java.util.List<String> lack = new java.util.ArrayList<>();
            for (String p : need) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    // The contains check keeps a permission from being listed twice, for example
                    // when the page names the same resource twice.
                    if (!lack.contains(p)) lack.add(p);
                }
            }
            if (!lack.isEmpty()) {
                requestPermissions(lack.toArray(new String[0]), MMF_PERM_REQ);
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only passed on. The web-side grant or deny is decided without waiting for
        // it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The server path must be set on the builder before super.onCreate builds the bridge.
        // Pages load from the "public" assets folder.
        bridgeBuilder.setServerPath(new ServerPath(ServerPath.PathType.ASSET_PATH, "public"));

        // Plugins are registered before super.onCreate so the bridge it creates includes them.
        registerPlugin(PushPlugin.class);
        registerPlugin(StorePlugin.class);
        registerPlugin(PayPlugin.class);
        registerPlugin(WxLoginPlugin.class);

        registerPlugin(AudioRecorderPlugin.class);
        registerPlugin(LocationPlugin.class);

        registerPlugin(DutyWatchPlugin.class);

        registerPlugin(MiniProgramPlugin.class);

        registerPlugin(PdfViewerPlugin.class);

        // Creates the bridge and its WebView; every getBridge() call below depends on this having
        // run.
        super.onCreate(savedInstanceState);

        // Registered before the guard check, so back handling is in place even when onCreate
        // returns early.
        getOnBackPressedDispatcher().addCallback(this, mmfBackCallback);

        // When SecurityGuard.enforce returns false, none of the setup below runs: no local
        // content, no replaced clients, no sync and no splash.
        if (!SecurityGuard.enforce(this)) return;
        WebView.setWebContentsDebuggingEnabled(false);

        // A fixed 100% text zoom keeps the system font size from scaling the page layout.
        getBridge().getWebView().getSettings().setTextZoom(100);

        // Must run before the WebViewClient is replaced, because serveLocalResource returns null
        // while h5Store is null.
        initH5LocalContent();

        overrideFileChooser();
        overrideWebViewClient();
        // Starts the 15 s window for the first main-frame load.
        armMainFrameWatchdog();
        startConsentGatedSync();
        handlePushIntent(getIntent());

        // When the splash animation ends it starts polling for the page; when the reveal ends it
        // removes itself.
        final SplashView splash = new SplashView(this);
        splash.setOnSplashDone(() -> {
            waitForH5ThenFade(splash);
            return Unit.INSTANCE;
        });
        splash.setOnRevealDone(() -> {
            removeSplash(splash);
            return Unit.INSTANCE;
        });
        // Added over the existing content so it covers the WebView until removed.
        addContentView(splash, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        try {
            // Gives the WebView a black background behind the page while the splash is revealed.
            getBridge().getWebView().setBackgroundColor(0xFF000000);
        } catch (Exception ignore) {}
    }

    private void waitForH5ThenFade(final SplashView splash) {
        waitForH5ThenFade(splash, System.currentTimeMillis());
    }

    /**
     * Probes every 300 ms from the first call. On "ok" it marks the page mounted, starts the
     * reveal, fires a 'mmf-splash-reveal' window event and also removes the splash 900 ms later.
     * After 20 s without a mount the splash is removed with no reveal. Example: a page mounting at
     * 2.1 s is seen on the poll near 2.1–2.4 s.
     */
    private void waitForH5ThenFade(final SplashView splash, final long startTs) {

        getBridge().getWebView().evaluateJavascript(
            UNI_PAGE_PROBE,
            v -> {
                // evaluateJavascript hands back a JSON-encoded value such as "\"ok\"", hence
                // contains rather than equals.
                if (v != null && v.contains("ok")) {
                    h5Mounted = true;
                    splash.startReveal();

                    try { getBridge().getWebView().evaluateJavascript(
                        "(function(){try{window.dispatchEvent(new CustomEvent('mmf-splash-reveal'));}catch(e){}})()", null); } catch (Exception ignore) {}
                    new Handler(Looper.getMainLooper()).postDelayed(() -> removeSplash(splash), 900);
                } else if (System.currentTimeMillis() - startTs > 20000) {

                    Log.w(TAG_H5, "[h5] 20s 内 H5 未挂载 → 撤掉开屏（不遮挡，让用户看见实际页面）");
                    removeSplash(splash);
                } else {
                    h5Handler.postDelayed(() -> waitForH5ThenFade(splash, startTs), 300);
                }
            });
    }

    /**
     * Both the 900 ms timer and the reveal callback can call this; the second call finds no parent
     * and does nothing.
     */
    private void removeSplash(View s) {
        try { if (s.getParent() != null) ((ViewGroup) s.getParent()).removeView(s); } catch (Throwable ignore) {}
    }

    /**
     * Replaces Capacitor's WebChromeClient with a wrapper, only on API 26+ and only when one is
     * already set. Callbacks not handled here are forwarded unchanged to the original client.
     */
    private void overrideFileChooser() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            WebView webView = getBridge().getWebView();
            final WebChromeClient original = webView.getWebChromeClient();
            if (original == null) return;

            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onShowFileChooser(WebView webView,
                                                 ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams) {
                    // Capture requests are left to the original client's handling.
                    if (fileChooserParams.isCaptureEnabled()) {

                        return original.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                    }

                    // An older pending callback is answered with null before it is replaced, so
                    // the page waiting on it is released.
                    if (pendingFileCallback != null) {
                        pendingFileCallback.onReceiveValue(null);
                    }
                    pendingFileCallback = filePathCallback;
                    try {

                        // Opens the document picker limited to images; the answer arrives in
                        // onActivityResult under MMF_FILE_PICK.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(intent, "选择图片"), MMF_FILE_PICK);
                        return true;
                    } catch (Exception e) {
                        // Returning false after clearing the callback tells the WebView no chooser
                        // was shown.
                        pendingFileCallback = null;
                        return false;
                    }
                }

                public void onProgressChanged(WebView view, int newProgress) { original.onProgressChanged(view, newProgress); }
                public void onReceivedTitle(WebView view, String title) { original.onReceivedTitle(view, title); }
                public void onReceivedIcon(WebView view, Bitmap icon) { original.onReceivedIcon(view, icon); }
                public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) { original.onReceivedTouchIconUrl(view, url, precomposed); }
                public void onShowCustomView(View view, CustomViewCallback callback) { original.onShowCustomView(view, callback); }
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) { original.onShowCustomView(view, requestedOrientation, callback); }
                public void onHideCustomView() { original.onHideCustomView(); }
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, android.os.Message resultMsg) { return original.onCreateWindow(view, isDialog, userGesture, resultMsg); }
                public void onRequestFocus(WebView view) { original.onRequestFocus(view); }
                public void onCloseWindow(WebView window) { original.onCloseWindow(window); }
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) { return original.onJsAlert(view, url, message, result); }
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { return original.onJsConfirm(view, url, message, result); }
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { return original.onJsPrompt(view, url, message, defaultValue, result); }
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return original.onConsoleMessage(consoleMessage); }

                // Requests runtime location when neither fine nor coarse is held, but answers the
                // web prompt at once without waiting for the user's choice.
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    try {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestRuntimePermissions();
                        }

                        // Like the microphone and camera, only the two app origins get location,
                        // and the answer is not retained, so every prompt is judged again.
                        String go = origin == null ? "" : origin.replaceAll("/$", "");
                        callback.invoke(origin, isAppOrigin(go), false);
                    } catch (Exception e) {
                        // If anything above throws, the original client decides the prompt.
                        try { original.onGeolocationPermissionsShowPrompt(origin, callback); } catch (Exception ignore) {}
                    }
                }
                public void onGeolocationPermissionsHidePrompt() { original.onGeolocationPermissionsHidePrompt(); }

                public void onPermissionRequest(PermissionRequest request) {
                    try {
                        requestRuntimePermissions(request.getResources());
                        String ro = request.getOrigin() == null ? "" : request.getOrigin().toString();
                        if (!isAppOrigin(ro)) {
                            request.deny(); return;
                        }
                        java.util.ArrayList<String> grant = new java.util.ArrayList<>();
                        for (String r : request.getResources()) {
                            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                                || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                                grant.add(r);
                            }
                        }
                        if (grant.isEmpty()) request.deny();
                        else request.grant(grant.toArray(new String[0]));
                    } catch (Exception e) {
                        try { request.deny(); } catch (Exception ignore) {}
                    }
                }
                public void onPermissionRequestCanceled(PermissionRequest request) { original.onPermissionRequestCanceled(request); }

                public Bitmap getDefaultVideoPoster() { return original.getDefaultVideoPoster(); }
                public View getVideoLoadingProgressView() { return original.getVideoLoadingProgressView(); }

            });
        } catch (Exception ignored) {}
    }

    /**
     * Opens the bundle store with an injector that passes local HTML through Capacitor's
     * local-server script injection, so locally served documents carry the same injected scripts;
     * if that fails, the stream passes unchanged. The active version is compared with the one last
     * recorded in the "mmf_h5" preferences. On a change the WebView cache, disk files included, is
     * cleared so cached files from another version are not reused, and the new version is
     * recorded. Example: first launch, last -1, active 3 gives clear and store 3.
     */
    private void initH5LocalContent() {

        h5Store = H5BundleStore.open(this, new H5BundleStore.HtmlInjector() {
            public java.io.InputStream inject(java.io.InputStream in) {
                try { return getBridge().getLocalServer().getJavaScriptInjectedStream(in); } catch (Exception e) { return in; }
            }
        });
        try {
            SharedPreferences pref = getSharedPreferences("mmf_h5", MODE_PRIVATE);
            int last = pref.getInt("served_version", -1);
            if (last != h5Store.activeVersion()) {
                getBridge().getWebView().clearCache(true);
                pref.edit().putInt("served_version", h5Store.activeVersion()).apply();
                Log.i(TAG_H5, "[h5] 生效内容变化(" + last + "→" + h5Store.activeVersion() + ") → 已清 WebView 缓存");
            }
        } catch (Exception ignore) {}
        Log.i(TAG_H5, "[h5] 本地内容：" + h5Store.describe());
    }

    /**
     * Removing before posting means re-arming never leaves two watchdogs queued.
     */
    private void armMainFrameWatchdog() {
        h5MainFrameDone = false;
        h5Handler.removeCallbacks(h5Watchdog);
        h5Handler.postDelayed(h5Watchdog, 15000);
    }

    /**
     * Does nothing once offline or without a store. h5Offline is set before posting, so several
     * error callbacks for the same failed load cause one switch. The posted work reloads the app
     * URL; because h5Offline is now true, serveLocalResource takes the local path for that reload.
     */
    private void fallbackToLocal(String reason) {
        if (h5Offline || h5Store == null) return;
        h5Offline = true;
        Log.w(TAG_H5, "[h5] 远端不可用 → 切本地内容（" + reason + "）");
        h5Handler.post(() -> {
            try {
                Toast.makeText(MainActivity.this, "网络不可用，正在显示离线内容", Toast.LENGTH_LONG).show();
                h5LocalSession = true;
                h5ServedLocally = false;
                // Preset here; the main-frame request of the reload sets it again in
                // serveLocalResource.
                h5ServedVersion = h5Store.activeVersion();
                h5MainFrameDone = false;
                getBridge().getWebView().loadUrl(getBridge().getAppUrl());
                h5Handler.removeCallbacks(h5Watchdog);
                h5Handler.postDelayed(h5Watchdog, 15000);
            } catch (Exception e) {
                Log.w(TAG_H5, "[h5] 兜底加载失败: " + e);
            }
        });
    }

    /**
     * Called when a locally served document errors or never mounts. H5BundleSync.rollback receives
     * the current version and returns the one to use, where 0 or less means the assets copy; the
     * store is switched and the app URL reloaded. Example: current 5, rollback returns 4, logs
     * "v4", switchTo 4, reload.
     */
    private void onLocalDocumentUnusable(String reason) {
        if (h5RolledBack) return;
        int cur = h5ServedVersion;
        if (cur <= 0) {

            Log.w(TAG_H5, "[h5] 包内 assets 的主文档不可用（" + reason + "）—— 没有更旧的包可退，保持现状");
            return;
        }
        // Set before posting, so a second error from the same load does not roll back again.
        h5RolledBack = true;
        int prev = H5BundleSync.rollback(this, cur);
        Log.w(TAG_H5, "[h5] 本地包 v" + cur + " 打不开（" + reason + "）→ 回退到 "
            + (prev > 0 ? ("v" + prev) : "包内 assets"));
        h5Handler.post(() -> {
            try {
                Toast.makeText(MainActivity.this, "内容加载异常，已回退到上一个版本", Toast.LENGTH_LONG).show();
                h5Store.switchTo(MainActivity.this, prev);
                h5LocalSession = true;
                h5ServedLocally = false;
                h5ServedVersion = prev;
                h5MainFrameDone = false;
                getBridge().getWebView().loadUrl(getBridge().getAppUrl());
            } catch (Exception e) {
                Log.w(TAG_H5, "[h5] 回退加载失败: " + e);
            }
        });
    }

    /**
     * Acts only if, 12 s later, the same version is still served locally and no uni-page has
     * mounted. h5Mounted is set only by the splash probe in waitForH5ThenFade and is cleared on
     * every page start, so a load that the splash no longer watches is probed here.
     */
    private void armBundleHealthCheck(final int checkedVersion) {
        h5Handler.postDelayed(() -> {
            if (h5Mounted) return;
            // Drops checks armed for an earlier load; for example, a check armed for v5 does
            // nothing after a rollback to v4.
            if (h5ServedVersion != checkedVersion) return;
            if (!h5ServedLocally) return;
            getBridge().getWebView().evaluateJavascript(UNI_PAGE_PROBE, v -> {
                if (v == null || !v.contains("ok")) onLocalDocumentUnusable("12s 内 H5 未挂载（uni-page 未出现）");
            });
        }, 12000);
    }

    private void startConsentGatedSync() {
        Log.i(TAG_H5, "[h5] 等隐私同意标记后再同步内容包");
        pollConsentAndSync(0);
    }

    /**
     * Reads the AGREE_KEY item from localStorage: first 2 s after start, then every 3 s. Attempts
     * 0 to 40 run and 41 stops, 41 checks over about 122 s (2 + 40 × 3). A missing value or an
     * exception schedules the next attempt; success does not reschedule, so sync starts at most
     * once per launch.
     */
    private void pollConsentAndSync(final int attempt) {
        if (attempt > 40) {
            Log.i(TAG_H5, "[h5] 本次启动未取得同意标记 → 不同步内容包");
            return;
        }
        h5Handler.postDelayed(() -> {
            try {
                getBridge().getWebView().evaluateJavascript(
                    "(function(){try{return String(localStorage.getItem('" + AGREE_KEY + "')||'');}catch(e){return '';}})()",
                    result -> {

                        // The value arrives JSON-encoded: an empty string comes back as "\"\"",
                        // length 2, so length above 2 means a non-empty value; "null" covers a
                        // JavaScript null.
                        if (result != null && result.length() > 2 && !"null".equals(result)) {
                            Log.i(TAG_H5, "[h5] 已同意隐私政策(" + result + ") → 开始同步内容包");
                            H5BundleSync.syncAsync(this);
                        } else {
                            pollConsentAndSync(attempt + 1);
                        }
                    });
            } catch (Exception e) {
                pollConsentAndSync(attempt + 1);
            }
        }, attempt == 0 ? 2000 : 3000);
    }
    private static final String AGREE_KEY = "mmf_privacy_agreed_v1";

    private boolean isAppOrigin(Uri u) {
        try {
            Uri app = Uri.parse(getBridge().getAppUrl());
            if (!equalsIgnoreCase(u.getScheme(), app.getScheme())) return false;
            if (!equalsIgnoreCase(u.getHost(), app.getHost())) return false;
            int p1 = u.getPort() == -1 ? ("https".equalsIgnoreCase(u.getScheme()) ? 443 : 80) : u.getPort();
            int p2 = app.getPort() == -1 ? ("https".equalsIgnoreCase(app.getScheme()) ? 443 : 80) : app.getPort();
            return p1 == p2;
        } catch (Exception e) { return false; }
    }
    /**
     * Treats two nulls as equal and one null as unequal.
     */
    private static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

    /**
     * A null result lets the request go on to the original client. Only app-origin URLs are
     * considered. For the main frame it chooses local when offline or when the store has a bundle,
     * resets the served flags and returns the bundle's document. If that document is absent, the
     * page loads over the network while h5LocalSession stays true, so sub-resources are still
     * looked up locally.
     */
    private WebResourceResponse serveLocalResource(WebResourceRequest request) {
        if (h5Store == null || request == null) return null;
        Uri u = request.getUrl();
        if (u == null || !isAppOrigin(u)) return null;

        if (request.isForMainFrame()) {
            boolean local = h5Offline || h5Store.hasBundle();
            h5LocalSession = local;
            h5ServedLocally = false;
            h5ServedVersion = local ? h5Store.activeVersion() : -1;
            if (!local) return null;
            WebResourceResponse d = h5Store.document();
            if (d == null) {
                Log.w(TAG_H5, "[h5] 本地缺 index.html → 本次仍走网络");
                return null;
            }
            h5ServedLocally = true;
            Log.i(TAG_H5, "[h5] 主文档 ← 本地(" + h5Store.describe() + ") " + u);
            return d;
        }
        // Sub-resources go local only when the current main frame chose local. Lookup uses the
        // path alone, so a query string is ignored; a resource not in the bundle returns null and
        // is fetched normally.
        if (!h5LocalSession) return null;
        WebResourceResponse r = h5Store.resource(u.getPath());
        if (r != null) Log.i(TAG_H5, "[h5] 资源 ← 本地: " + u.getPath());
        return r;
    }

    /**
     * Replaces the bridge's WebViewClient with a wrapper, only on API 26+ and only when one is
     * set. tel: links open the dialer in both URL overloads, and the remaining callbacks are
     * forwarded before the extra bookkeeping.
     */
    private void overrideWebViewClient() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            WebView webView = getBridge().getWebView();
            final WebViewClient original = webView.getWebViewClient();
            if (original == null) return;

            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && url.startsWith("tel:")) {
                        try { view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url))); } catch (Exception ignored) {}
                        return true;
                    }
                    return original.shouldOverrideUrlLoading(view, url);
                }

                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri u = request.getUrl();
                    if (u != null && "tel".equals(u.getScheme())) {
                        try { view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, u)); } catch (Exception ignored) {}
                        return true;
                    }
                    return original.shouldOverrideUrlLoading(view, request);
                }
                // The local bundle is tried first; an exception there is logged and the original
                // client serves the request.
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    try {
                        WebResourceResponse local = serveLocalResource(request);
                        if (local != null) return local;
                    } catch (Exception e) {
                        Log.w(TAG_H5, "[h5] 本地拦截异常（回落网络）: " + e);
                    }
                    try {
                        return original.shouldInterceptRequest(view, request);
                    } catch (Exception e) {
                        return null;
                    }
                }

                // The String overload does no local lookup and only forwards.
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    try { return original.shouldInterceptRequest(view, url); } catch (Exception e) { return null; }
                }
                // Clearing both flags on each page start lets the watchdog and health check see
                // the new load's state.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try { original.onPageStarted(view, url, favicon); } catch (Exception ignored) {}
                    h5MainFrameDone = false;
                    h5Mounted = false;
                }
                // A finished page cancels the watchdog. Only bundle versions above 0 get a health
                // check, since the assets copy has nothing to roll back to.
                public void onPageFinished(WebView view, String url) {
                    try { original.onPageFinished(view, url); } catch (Exception ignored) {}
                    h5MainFrameDone = true;
                    h5Handler.removeCallbacks(h5Watchdog);

                    if (h5ServedLocally && h5ServedVersion > 0) armBundleHealthCheck(h5ServedVersion);
                }

                // Only main-frame errors act: a locally served document triggers rollback,
                // otherwise the offline switch.
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try { original.onReceivedError(view, request, error); } catch (Exception ignored) {}
                    if (request == null || !request.isForMainFrame()) return;
                    int code = error != null ? error.getErrorCode() : -1;
                    Log.w(TAG_H5, "[h5] 主文档加载失败 code=" + code + " desc=" + (error != null ? error.getDescription() : null)
                        + " servedLocally=" + h5ServedLocally + " version=" + h5ServedVersion);
                    if (h5ServedLocally) onLocalDocumentUnusable("onReceivedError(" + code + ")");
                    else fallbackToLocal("onReceivedError(" + code + " " + (error != null ? error.getDescription() : null) + ")");
                }

                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                    try { original.onReceivedHttpError(view, request, response); } catch (Exception ignored) {}
                    if (request == null || !request.isForMainFrame()) return;
                    int status = response != null ? response.getStatusCode() : -1;
                    // Only statuses of 400 or more count as failure.
                    if (status >= 400) {
                        Log.w(TAG_H5, "[h5] 主文档 HTTP " + status + " servedLocally=" + h5ServedLocally + " version=" + h5ServedVersion);
                        if (h5ServedLocally) onLocalDocumentUnusable("onReceivedHttpError(" + status + ")");
                        else fallbackToLocal("onReceivedHttpError(" + status + ")");
                    }
                }

            });
        } catch (Exception ignored) {}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MMFPick", "onActivityResult code=" + requestCode + " result=" + resultCode + " hasData=" + (data != null));
        if (requestCode == MMF_FILE_PICK) {
            ValueCallback<Uri[]> cb = pendingFileCallback;
            pendingFileCallback = null;
            if (cb == null) {
                Log.w("MMFPick", "callback 已丢失(Activity 重建?): result=" + resultCode + " data=" + (data != null ? data.getData() : null));
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            if (resultCode == RESULT_OK && data != null) {
                Uri picked = data.getData();
                Log.i("MMFPick", "picked=" + picked);
                Uri deliver = null;
                File local = picked != null ? copyPickedToCache(picked) : null;
                if (local != null) {
                    Log.i("MMFPick", "copied bytes=" + local.length());
                    try {

                        deliver = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", local);
                    } catch (Exception e) {
                        deliver = Uri.fromFile(local);
                    }
                }
                Log.i("MMFPick", "deliver=" + deliver);
                cb.onReceiveValue(deliver != null ? new Uri[]{deliver} : null);
            } else {
                Log.i("MMFPick", "cancelled or no data");
                cb.onReceiveValue(null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The extension comes from the MIME type, defaulting to .jpg. Example: "image/webp" gives
     * .webp; "image/jpeg" matches nothing and stays .jpg. A millisecond timestamp names the file.
     * Copying uses 64 KB chunks; any exception returns null.
     */
    private File copyPickedToCache(Uri picked) {
        try (java.io.InputStream in = getContentResolver().openInputStream(picked)) {
            if (in == null) { Log.w("MMFPick", "openInputStream null for " + picked); return null; }
            String mime = getContentResolver().getType(picked);
            String ext = ".jpg";
            if (mime != null) {
                if (mime.contains("png")) ext = ".png";
                else if (mime.contains("webp")) ext = ".webp";
                else if (mime.contains("heic") || mime.contains("heif")) ext = ".heic";
                else if (mime.contains("gif")) ext = ".gif";
            }
            File f = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + ext);
            Log.i("MMFPick", "mime=" + mime + " -> " + f.getName());
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return f;
        } catch (Exception e) {
            Log.w("MMFPick", "copy failed: " + e);
            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isForeground = true;
        // Posted to the WebView's queue, then over-scroll is disabled on the WebView and every
        // descendant view.
        getBridge().getWebView().post(() -> disableOverScroll(getBridge().getWebView()));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Follows focus, so a dialog over the activity makes it false.
        isForeground = hasFocus;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent.
        setIntent(intent);
        handlePushIntent(intent);
    }

    /**
     * With no WebView history, back is consumed: JavaScript switches to the 'pages/index/index'
     * tab unless already there, so at the index page back does nothing. Otherwise the callback
     * disables itself and re-dispatches so the next handler or the default acts, then re-enables.
     */
    private final OnBackPressedCallback mmfBackCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (getBridge() != null && getBridge().getWebView() != null && !getBridge().getWebView().canGoBack()) {
                String js = "(function(){try{var p=getCurrentPages();if(!p||!p.length)return;var r=p[p.length-1].route;"
                    + "if(r&&r!=='pages/index/index'){uni.switchTab({url:'/pages/index/index'})}}catch(e){}})()";
                getBridge().getWebView().evaluateJavascript(js, null);
                return;
            }
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };

    /**
     * Recurses through every child, since nested views keep their own over-scroll mode.
     */
    private void disableOverScroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) disableOverScroll(group.getChildAt(i));
        }
    }

    /**
     * The extras are removed after reading, so handling the same intent again, for example via
     * getIntent, does not navigate twice.
     */
    private void handlePushIntent(final Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra("mmf_path");
        if (path == null || path.isEmpty()) return;
        boolean isTab = intent.getBooleanExtra("mmf_switch", false);
        intent.removeExtra("mmf_path");
        intent.removeExtra("mmf_switch");
        navigateJs(path, isTab, 0);
    }

    /**
     * Backslashes are escaped before single quotes, so the quote's added backslash is not doubled;
     * "a'b" becomes "a\'b" inside the script. The first try waits 1 s and retries follow every 600
     * ms while uni is undefined or the call throws. Attempts 0 to 40 run, 41 in all.
     */
    private void navigateJs(final String path, final boolean isTab, final int attempt) {
        if (attempt > 40) return;
        final String p = path.replace("\\", "\\\\").replace("'", "\\'");
        final String method = isTab ? "switchTab" : "navigateTo";
        final String js = "(function(){try{if(typeof uni==='undefined'||!uni)return 'no';uni." + method + "({url:'" + p + "'});return 'ok';}catch(e){return 'err';}})()";
        final long delay = (attempt == 0) ? 1000 : 600;
        getBridge().getWebView().postDelayed(() -> getBridge().getWebView().evaluateJavascript(js, r -> {
            if (r != null && r.contains("ok")) return;
            navigateJs(path, isTab, attempt + 1);
        }), delay);
    }
}
