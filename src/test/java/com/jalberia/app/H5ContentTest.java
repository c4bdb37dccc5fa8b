/*
 * Robolectric tests for the on-device web bundle: syncing from an HTTP source, rejecting zip
 * entries that escape, the rollback and pruning rules of H5BundleStore, and how MainActivity
 * serves localhost requests and falls back. Before each test a StubServer serves a temp directory,
 * and the http.proxyHost/Port system properties route plain-http HttpURLConnection requests to it.
 * offer writes one version's files into that directory. Several tests launch MainActivity through
 * Harness and move Robolectric's main looper clock forward to fire delayed checks.
 */
package com.jalberia.app;

import static com.jalberia.app.WebFixtures.bundle;
import static com.jalberia.app.WebFixtures.client;
import static com.jalberia.app.WebFixtures.error;
import static com.jalberia.app.WebFixtures.load;
import static com.jalberia.app.WebFixtures.request;
import static com.jalberia.app.WebFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.StubServer;

/** The on-device web copy: H5BundleStore's rules, H5BundleSync, and how MainActivity serves and recovers. */
@RunWith(RobolectricTestRunner.class)
public class H5ContentTest {
    /**
     * This is the Context every store and sync call in these tests receives, so all of them share
     * its files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Path source;
    private StubServer server;

    /** The bundle source as the shipped setting names it (a placeholder host) reaches the stand-in on this machine. */
    @Before
    public void startBundleSource() throws Exception {
        source = Files.createTempDirectory("h5src");
        // Port 0 asks for any free port, which is read back through port().
        server = StubServer.start(0, source, "tok");
        // These JVM-wide properties are cleared in the @After method, so later tests do not
        // inherit the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopBundleSource() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private void offer(int version, String index) throws Exception {
        // A null index leaves out index.html, which produces a version that must never be
        // activated.
        if (index != null) write(source.resolve("h5/" + version + "/index.html").toFile(), index);
        // The script content names its version, so a later read can prove which bundle was served.
        write(source.resolve("h5/" + version + "/assets/app.js").toFile(), "js v" + version);
    }

    @Test
    public void consentedSyncInstallsTheNewerBundleForTheNextLaunch() throws Exception {
        offer(3, "<html>v3</html>");
        MainActivity a = Harness.launchBehindGuard(null);
        Harness.run(a, "startConsentGatedSync");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Answers the script the activity evaluated with the JSON string "1", which this test uses
        // as consent so that the sync can start.
        shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        // The sync runs on its own thread, so the pointer is polled every 50 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (H5BundleStore.readPointer(app) != 3 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(3, H5BundleStore.readPointer(app));

        // Opening the store again models the next launch, which should serve v3's files.
        H5BundleStore next = H5BundleStore.open(app, null);
        assertEquals(3, next.activeVersion());
        assertEquals("js v3", new String(next.resource("assets/app.js").getData().readAllBytes()));
    }

    @Test
    public void syncSkipsOlderAndBadVersionsAndNeverActivatesABundleWithoutIndex() throws Exception {
        bundle(app, 5);
        H5BundleStore.writePointer(app, 5);
        offer(4, "<html>v4</html>");
        // An older remote version is ignored and the pointer stays at 5.
        assertEquals(5, H5BundleSync.sync(app));

        offer(6, "<html>v6</html>");
        // A newer version marked bad is skipped as well.
        H5BundleStore.markBad(app, 6);
        assertEquals(5, H5BundleSync.sync(app));

        // v7 lacks index.html. The assertions below expect the pointer to stay at 5 and both the
        // unpacked directory and dl-7.zip to be gone.
        offer(7, null);
        try {
            H5BundleSync.sync(app);
        } catch (java.io.IOException expected) { }
        assertEquals(5, H5BundleStore.readPointer(app));
        assertFalse(H5BundleStore.dir(app, 7).exists());
        assertFalse(new File(H5BundleStore.root(app), "dl-7.zip").exists());
    }

    @Test
    public void syncRefusesAZipEntryThatEscapes() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A valid index plus a second entry that climbs two levels out of the target directory.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>x</html>".getBytes());
            out.putNextEntry(new ZipEntry("../../shared_prefs/evil.xml"));
            out.write("x".getBytes());
        }
        HttpServer evil = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A separate loopback server answers "latest" with version 9 and every other path with the
        // zip. Only proxyPort is switched, and the @After method clears it.
        evil.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith("latest") ? "{\"version\":9}".getBytes() : zip.toByteArray();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        evil.start();
        System.setProperty("http.proxyPort", String.valueOf(evil.getAddress().getPort()));
        try {
            H5BundleSync.sync(app);
        } catch (java.io.IOException expected) {
            // The message must come from unzip's out-of-bounds rejection. If sync returns without
            // throwing, the checks below still run.
            assertTrue(expected.getMessage().contains("越界"));
        } finally {
            evil.stop(0);
        }
        // The pointer stays on 0 (the built-in copy) and nothing is written outside the bundle
        // root.
        assertEquals(0, H5BundleStore.readPointer(app));
        assertFalse(new File(app.getFilesDir().getParentFile(), "shared_prefs/evil.xml").exists());
    }

    @Test
    public void rollbackGoesToTheNewestUsableOlderVersionElseTheBuiltIn() throws Exception {
        bundle(app, 1);
        bundle(app, 2);
        // Version 3 has a directory but no index.html, so rolling back from 4 is expected to skip
        // it and land on 2. Rolling back from 2 then gives 1, and from 1 gives 0.
        H5BundleStore.dir(app, 3).mkdirs();
        bundle(app, 4);
        assertEquals(2, H5BundleSync.rollback(app, 4));
        assertEquals(2, H5BundleStore.readPointer(app));
        assertTrue(H5BundleStore.isMarkedBad(app, 4));
        assertEquals(1, H5BundleSync.rollback(app, 2));
        assertEquals(0, H5BundleSync.rollback(app, 1));
        assertEquals(0, H5BundleStore.readPointer(app));
    }

    @Test
    public void storeResetsAPointerToABundleWithoutIndexAndPruneKeepsActiveAndPrevious() throws Exception {
        H5BundleStore.dir(app, 8).mkdirs();
        H5BundleStore.writePointer(app, 8);
        // Opening with a pointer to a version that has no index.html is expected to mark it bad,
        // reset the pointer to 0 and refuse to switch back to it.
        H5BundleStore store = H5BundleStore.open(app, null);
        assertFalse(store.hasBundle());
        assertTrue(H5BundleStore.isMarkedBad(app, 8));
        assertEquals(0, H5BundleStore.readPointer(app));
        assertFalse(store.switchTo(app, 8));

        for (int v : new int[] {1, 2, 3, 5}) bundle(app, v);
        H5BundleStore.markBad(app, 3);
        File root = H5BundleStore.root(app);
        new File(root, "dl-6").mkdirs();
        write(new File(root, "current.tmp"), "6");
        // With active version 5 and version 3 bad, pruning should keep 5 and 2 and remove 1, 3, 8,
        // the dl-6 leftover and current.tmp.
        H5BundleStore.prune(app, 5);
        assertTrue(H5BundleStore.hasIndex(H5BundleStore.dir(app, 5)));
        assertTrue(H5BundleStore.hasIndex(H5BundleStore.dir(app, 2)));
        for (String gone : new String[] {"1", "3", "8", "dl-6", "current.tmp"}) assertFalse(gone, new File(root, gone).exists());
    }

    @Test
    public void appOriginRequestsComeFromTheActiveBundleWithTheBridgeInjected() throws Exception {
        bundle(app, 2, "assets/x.js", "bundle js", "api/list", "LOCAL");
        // Placed in the root outside every version directory, to check that ".." in a request path
        // cannot reach it.
        write(new File(H5BundleStore.root(app), "secret.txt"), "SECRET");
        H5BundleStore.writePointer(app, 2);
        MainActivity a = Harness.launchBehindGuard(null);

        // The document must come from v2 with Capacitor injected. A query string must not change
        // the lookup, api paths and ".." must not be served from the bundle, and another host gets
        // null.
        String doc = load(a, "https://localhost/", true);
        assertTrue(doc.contains("bundle v2"));
        assertTrue(doc.contains("Capacitor"));
        assertEquals("bundle js", load(a, "https://localhost/assets/x.js?v=1", false));
        assertNotEquals("LOCAL", load(a, "https://localhost/api/list", false));
        assertNotEquals("SECRET", load(a, "https://localhost/../secret.txt", false));
        assertNull(load(a, "https://other.example/assets/x.js", false));
    }

    @Test
    public void aFailingRemoteDocumentSwitchesOnceToTheBuiltInCopy() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        client(a).onReceivedError(wv, request("https://localhost/", true), error(-2));
        ShadowLooper.idleMainLooper();
        assertEquals("网络不可用，正在显示离线内容", ShadowToast.getTextOfLatestToast());
        assertEquals("https://localhost", shadowOf(wv).getLastLoadedUrl());
        assertTrue(load(a, "https://localhost/", true).contains("uni-page"));

        int toasts = ShadowToast.shownToastCount();
        // A second failure must not show another toast, so the switch happens only once.
        client(a).onReceivedHttpError(wv, request("https://localhost/", true), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        ShadowLooper.idleMainLooper();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void httpErrorsFromFourHundredAndTheWatchdogFallBack() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        int guardToasts = ShadowToast.shownToastCount();
        // A 204 on the document and a 404 on an image trigger nothing, and 14 seconds pass without
        // the watchdog firing.
        client(a).onReceivedHttpError(wv, request("https://localhost/", true), new WebResourceResponse("text/html", "utf-8", 204, "No Content", null, null));
        client(a).onReceivedHttpError(wv, request("https://localhost/x.png", false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals(guardToasts, ShadowToast.shownToastCount());
        // A status of 400 on the document is enough to fall back.
        client(a).onReceivedHttpError(wv, request("https://localhost/", true), new WebResourceResponse("text/html", "utf-8", 400, "Bad Request", null, null));
        ShadowLooper.idleMainLooper();
        assertEquals(guardToasts + 1, ShadowToast.shownToastCount());

        // This activity receives no load events at all, so the watchdog alone must fall back after
        // 15 seconds.
        MainActivity slow = Harness.launchBehindGuard(null);
        ShadowLooper.idleMainLooper();
        int before = ShadowToast.shownToastCount();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals("网络不可用，正在显示离线内容", ShadowToast.getTextOfLatestToast());
        assertTrue(load(slow, "https://localhost/", true).contains("uni-page"));
    }

    @Test
    public void aBrokenLocalBundleRollsBackToThePreviousOne() throws Exception {
        bundle(app, 1);
        bundle(app, 2);
        H5BundleStore.writePointer(app, 2);
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        assertTrue(load(a, "https://localhost/", true).contains("bundle v2"));
        // -1 is WebViewClient.ERROR_UNKNOWN. On a local bundle it is expected to roll back to v1,
        // show a toast and serve v1.
        client(a).onReceivedError(wv, request("https://localhost/", true), error(-1));
        ShadowLooper.idleMainLooper();
        assertEquals("内容加载异常，已回退到上一个版本", ShadowToast.getTextOfLatestToast());
        assertEquals(1, H5BundleStore.readPointer(app));
        assertTrue(load(a, "https://localhost/", true).contains("bundle v1"));
    }

    @Test
    public void aLocalBundleThatMountsNoPageIn12sRollsBack() throws Exception {
        bundle(app, 4);
        H5BundleStore.writePointer(app, 4);
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        load(a, "https://localhost/", true);
        client(a).onPageFinished(wv, "https://localhost/");
        // Eleven seconds after the page finishes the pointer is unchanged. At twelve seconds the
        // activity evaluates a check, and answering "no" must roll back to the built-in copy.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(4, H5BundleStore.readPointer(app));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        ShadowLooper.idleMainLooper();
        assertEquals(0, H5BundleStore.readPointer(app));
        assertTrue(load(a, "https://localhost/", true).contains("uni-page"));
    }
}
