/*
 * Tests the remaining plugins through Harness.call on a MainActivity launched before each test,
 * with no WeChat and no payment SDK present. Covered are Push, Store, Pay, WxLogin, MiniProgram,
 * PdfViewer and Location. Robolectric shadows supply the package manager, install source, location
 * manager and runtime permissions, and StubServer serves the PDF over local HTTP. Asynchronous
 * answers are awaited through Reply, and listener events come through separate Replies from
 * Harness.listen.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private MainActivity a;
    private Application app;

    @Before
    public void setUp() throws Exception {
        a = Harness.launch(null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pushGivesTheRegistrationIdOfTheInitialisedSdk() throws Exception {
        // Two calls return the same non-empty id, so the id is already fixed once the push SDK is
        // set up at launch.
        String id = Harness.call(a, "Push", "getRegistrationId", new JSObject()).data().getString("value");
        assertFalse(id.isEmpty());
        assertEquals(id, Harness.call(a, "Push", "getRegistrationId", new JSObject()).data().getString("value"));
    }

    @Test
    public void storeGetInfoAndSettings() throws Exception {
        JSONObject info = Harness.call(a, "Store", "getInfo", new JSObject()).data();
        // getInfo reports build values: the platform, the version name and the product flavor.
        assertEquals("android", info.getString("platform"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("mf1", info.getString("flavor"));

        Harness.call(a, "Store", "openAppSettings", new JSObject()).data();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:com.jalberia.app", settings.getData().toString());
    }

    @Test
    public void openStoreTriesTheInstallerFirstThenKnownStoresThenTheWeb() throws Exception {
        // With activity checking on, startActivity fails for any intent no activity resolves. So
        // only stores given a ResolveInfo below can be opened.
        shadowOf(app).checkActivities(true);
        Uri market = Uri.parse("market://details?id=com.jalberia.app");
        for (String store : new String[] {"com.huawei.appmarket", "com.tencent.android.qqdownloader"}) {
            // Both store packages can handle a market details URI for the app.
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market).setPackage(store), new ResolveInfo());
        }
        // The store that installed the app is used first when it can open the market URI, even
        // though another known store also resolves.
        shadowOf(a.getPackageManager()).setInstallSourceInfo("com.jalberia.app", null, "com.tencent.android.qqdownloader");
        assertEquals("com.tencent.android.qqdownloader", Harness.call(a, "Store", "openStore", new JSObject()).data().getString("via"));

        shadowOf(a.getPackageManager()).setInstallSourceInfo("com.jalberia.app", null, null);
        // With no installer recorded, the plugin moves on to its known stores and picks the other
        // package, the one earlier in its own order.
        assertEquals("com.huawei.appmarket", Harness.call(a, "Store", "openStore", new JSObject()).data().getString("via"));
    }

    @Test
    public void openStoreFallsBackToTheWebPageAndRejectsWithoutABrowser() throws Exception {
        shadowOf(app).checkActivities(true);
        // With no store and no browser able to resolve, openStore rejects; the message mentions
        // the app store.
        assertTrue(Harness.call(a, "Store", "openStore", new JSObject()).error().contains("应用商店"));
        // Once a browser resolves the app's web page, openStore falls back to it and reports "web"
        // as the route taken.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/")), new ResolveInfo());
        assertEquals("web", Harness.call(a, "Store", "openStore", new JSObject()).data().getString("via"));
    }

    @Test
    public void payRejectsMissingInputAndMissingSdkOrWechat() throws Exception {
        // A missing orderStr rejects first. With an order string the call still rejects, because
        // the payment SDK is not in this build.
        assertEquals("缺少支付宝订单串", Harness.call(a, "Pay", "alipayPay", new JSObject()).error());
        assertTrue(Harness.call(a, "Pay", "alipayPay", new JSObject().put("orderStr", "o=1")).error().startsWith("支付宝 SDK 未集成"));
        assertTrue(Harness.call(a, "Pay", "wechatPay", new JSObject()).error().startsWith("缺少微信 AppID"));
        // With an appId the call gets as far as the WeChat check and rejects. The appId is still
        // kept in the static sWxAppId.
        assertEquals("未安装微信，请先安装微信", Harness.call(a, "Pay", "wechatPay", new JSObject().put("appId", "wx1")).error());
        assertEquals("wx1", PayPlugin.sWxAppId);
    }

    @Test
    public void wxLoginWithoutWechat() throws Exception {
        // isInstalled resolves false rather than rejecting, while login rejects with the
        // not-installed error code.
        assertFalse(Harness.call(a, "WxLogin", "isInstalled", new JSObject()).data().getBoolean("installed"));
        JSONObject login = Harness.call(a, "WxLogin", "login", new JSObject()).await();
        assertEquals(WxLoginPlugin.ERR_NOT_INSTALLED, login.getJSONObject("error").getString("code"));
        // An installed package with no signing certificate reports why, rather than failing the call.
        JSONObject sig = Harness.call(a, "WxLogin", "signature", new JSObject()).data();
        assertFalse(sig.getBoolean("ok"));
        // Only the start of the reason text is asserted.
        assertTrue(sig.getString("reason").startsWith("读不到这个安装包的签名"));
    }

    @Test
    public void wxLoginPendingCallTimesOutAfterTenMinutes() throws Exception {
        // The pending call has a ten-minute timeout posted on the plugin's main handler.
        Harness.Reply pending = Harness.pendingLogin(a);
        // After nine minutes nothing has answered. The tenth minute runs the timeout, which
        // rejects with the failed code.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertTrue(pending.answers.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(WxLoginPlugin.ERR_FAILED, pending.await().getJSONObject("error").getString("code"));
    }

    @Test
    public void miniProgramNeedsWechat() throws Exception {
        // Without WeChat, launch rejects even with an empty data object.
        assertEquals("这台手机没装微信，拉不起小程序", Harness.call(a, "MiniProgram", "launch", new JSObject()).error());
    }

    @Test
    public void pdfViewerDownloadsWithTheBearerTokenAndOpensAViewer() throws Exception {
        // The server serves files below root, so files/c.pdf is reachable at /files/c.pdf, and
        // only token "tok" is accepted.
        Path root = Files.createTempDirectory("stub");
        Files.createDirectories(root.resolve("files"));
        Files.write(root.resolve("files/c.pdf"), "%PDF-1.4".getBytes());
        StubServer server = StubServer.start(0, root, "tok");
        try {
            String url = "http://127.0.0.1:" + server.port() + "/files/c.pdf";
            // open downloads with the token, then starts a viewer on a FileProvider content URI
            // with the PDF MIME type.
            assertTrue(Harness.call(a, "PdfViewer", "open", new JSObject().put("url", url).put("token", "tok")).data().getBoolean("opened"));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals("application/pdf", view.getType());
            assertEquals("com.jalberia.app.fileprovider", view.getData().getAuthority());
            // The URI's last segment names a file under cache/pdf that holds the downloaded bytes.
            File pdf = new File(a.getCacheDir(), "pdf/" + view.getData().getLastPathSegment());
            assertEquals("%PDF-1.4", new String(Files.readAllBytes(pdf.toPath())));

            // A wrong token gets a 401 from the server, and that status appears in the rejection
            // message.
            assertEquals("PDF 下载失败:HTTP 401", Harness.call(a, "PdfViewer", "open", new JSObject().put("url", url).put("token", "bad")).error());
            // With activity checking on and no PDF viewer registered, the download succeeds but
            // starting the viewer fails, so open rejects.
            shadowOf(app).checkActivities(true);
            assertTrue(Harness.call(a, "PdfViewer", "open", new JSObject().put("url", url).put("token", "tok")).error().startsWith("未找到可打开 PDF 的应用"));
            // A missing url rejects with the empty-URL message.
            assertEquals("URL 为空", Harness.call(a, "PdfViewer", "open", new JSObject()).error());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a fix stamped with the current time and 12 m accuracy; only the provider and
     * coordinates vary between calls.
     */
    private static Location fix(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(12f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void locationPermissionAndCachedFix() throws Exception {
        assertFalse(Harness.call(a, "Location", "checkLocationPermission", new JSObject()).data().getBoolean("granted"));
        // Coarse location alone is enough for checkLocationPermission to report granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(Harness.call(a, "Location", "checkLocationPermission", new JSObject()).data().getBoolean("granted"));

        LocationManager lm = (LocationManager) a.getSystemService(LocationManager.class);
        // With the network provider enabled, getCurrentPosition resolves from its last known fix.
        // It returns the coordinates as lat and lng.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5));
        JSONObject pos = Harness.call(a, "Location", "getCurrentPosition", new JSObject()).data();
        assertEquals(31.2, pos.getDouble("lat"), 1e-9);
        assertEquals(121.5, pos.getDouble("lng"), 1e-9);
    }

    @Test
    public void watchDeliversFixesUntilClearedAndReportsTimeout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) a.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both listeners are added before watching starts, since fixes and failures arrive as
        // events rather than as answers to watchPosition.
        Harness.Reply fixes = Harness.listen(a, "Location", "fix");
        Harness.Reply fails = Harness.listen(a, "Location", "fail");

        // watchPosition resolves at once with an id, which clearWatch takes later.
        int id = Harness.call(a, "Location", "watchPosition", new JSObject()).data().getInt("id");
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.0, 120.0));
        ShadowLooper.idleMainLooper();
        assertEquals(30.0, fixes.await().getJSONObject("data").getDouble("lat"), 1e-9);
        // After clearWatch, a later simulated fix is not delivered. Thirty seconds of looper time
        // bring no fail event either.
        Harness.call(a, "Location", "clearWatch", new JSObject().put("id", id)).data();
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.5, 120.5));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1, fixes.answers.size());
        assertTrue(fails.answers.isEmpty());

        // With no cached fix and none simulated, a watch with timeoutMs 5000 sends a fail event
        // with reason "timeout" after 5 s of looper time.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Harness.call(a, "Location", "watchPosition", new JSObject().put("timeoutMs", 5000)).data();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("timeout", fails.await().getJSONObject("data").getString("reason"));
    }

    @Test
    public void watchWithoutPermissionAndAskFalseFails() throws Exception {
        Harness.Reply fails = Harness.listen(a, "Location", "fail");
        // With ask false and no permission, the call rejects and also emits a fail event with
        // reason "denied". No permission request is made.
        assertEquals("未获得定位权限", Harness.call(a, "Location", "watchPosition", new JSObject().put("ask", false)).error());
        assertEquals("denied", fails.await().getJSONObject("data").getString("reason"));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }
}
