/*
 * Exercises MainActivity's WebView hooks after the security guard. Each test launches through
 * Harness.launchBehindGuard, which reruns the setup the guard's refusal skips. The test then
 * drives the WebViewClient, the WebChromeClient, the back dispatcher or a push intent directly.
 * Robolectric shadows are read back for the intents started, the permissions requested and the
 * JavaScript evaluated. No state is shared: every test builds its own activity.
 */
package com.jalberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** MainActivity's own jobs, behind the guard: tel links, file chooser, web permissions, back, push deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void telLinksOpenTheDialer() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        // Returning true means the WebView does not load the tel: URL itself. The activity instead
        // starts a dial intent carrying the same URI, which the next two asserts read back.
        assertTrue(WebFixtures.client(a).shouldOverrideUrlLoading(wv, WebFixtures.request("tel:10086", true)));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    /**
     * A single-file image pick with capture off. createIntent returns null, so the ACTION_CHOOSER
     * intent checked below is built by MainActivity and not taken from these params.
     */
    private static WebChromeClient.FileChooserParams plainPick() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void filePickIsCopiedToTheCacheAndHandedBackThroughTheFileProviderAndCancelAnswersNull() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Each answer the page would get is appended, so answers.get(0) is the pick and
        // answers.get(1) the cancel.
        ValueCallback<Uri[]> callback = answers::add;

        // Returning true tells the WebView the app has taken the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(wv, callback, plainPick()));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The picked file sits outside the app's cache dir. Reading the same bytes back from the
        // cache dir afterwards shows the pick was copied there before being handed back.
        File source = File.createTempFile("picked", ".jpg");
        Files.write(source.toPath(), "JPEG".getBytes());
        Uri picked = Uri.fromFile(source);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Uri handed = answers.get(0)[0];
        assertEquals("com.jalberia.app.fileprovider", handed.getAuthority());
        assertEquals("JPEG", new String(Files.readAllBytes(new File(a.getCacheDir(), handed.getLastPathSegment()).toPath())));

        assertTrue(chrome.onShowFileChooser(wv, callback, plainPick()));
        // A cancelled pick arrives with no data intent, yet the callback must still be answered,
        // with null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Two answers in all means the first chooser's callback was answered exactly once.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    /** A media request from the page, recording what MainActivity answered. */
    private static final class MediaRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Stays null unless grant is called; holds the subset of resources MainActivity chose to
         * grant.
         */
        String[] granted;
        /**
         * Set by deny, so each request can be checked for a refusal as well as for a grant.
         */
        boolean denied;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void microphoneCameraAndGeolocationOnlyForTheAppOrigins() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();

        // Audio capture plus protected media ID from the app origin. Only the audio resource is
        // granted, the other is dropped, and the runtime RECORD_AUDIO permission is requested as
        // well.
        MediaRequest app = new MediaRequest("https://localhost", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(app);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, app.granted);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        MediaRequest other = new MediaRequest("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        // This request holds only MIDI sysex, and it is refused as a whole through deny rather
        // than granted an empty list.
        MediaRequest nothingToGrant = new MediaRequest("capacitor://localhost", PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(nothingToGrant);
        assertTrue(nothingToGrant.denied);

        // The one-element array lets the lambda record the latest allow flag. The first prompt
        // must set it to true and the second, from another origin, back to false.
        boolean[] allowed = {false};
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> allowed[0] = allow;
        // Geolocation from the app origin is allowed and also triggers a runtime
        // ACCESS_FINE_LOCATION request.
        chrome.onGeolocationPermissionsShowPrompt("https://localhost", geo);
        assertTrue(allowed[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", geo);
        assertFalse(allowed[0]);
    }

    @Test
    public void backWithoutHistoryGoesToTheIndexTab() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        // With no WebView history, back does not close the page. It evaluates a uni.switchTab call
        // to the index tab instead.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("uni.switchTab({url:'/pages/index/index'})"));
    }

    @Test
    public void backWithHistoryGoesBackAndTheActivityStays() throws Exception {
        MainActivity a = Harness.launchBehindGuard(null);
        WebView wv = a.getBridge().getWebView();
        // Two entries give goBack a target, and after one step back the first URL is current
        // again.
        shadowOf(wv).pushEntryToHistory("https://localhost/#/pages/index/index");
        shadowOf(wv).pushEntryToHistory("https://localhost/#/pages/order/detail");
        shadowOf(a).resetIsFinishing(); // the guard's refusal finished it at start
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertEquals("https://localhost/#/pages/index/index", wv.getUrl());
        // The activity must not finish while the WebView can still go back.
        assertFalse(a.isFinishing());
    }

    @Test
    public void pushDeepLinkNavigatesOnceAndRetriesUntilTheWebLayerIsUp() throws Exception {
        // openAppIntent builds the intent a notification tap sends, with the page path as an
        // extra. The path contains a single quote, so its escaping into a JavaScript string
        // literal is checked. With mmf_switch false the expected call is uni.navigateTo, not a tab
        // switch.
        Intent push = MfNotifications.openAppIntent(org.robolectric.RuntimeEnvironment.getApplication(), "/pages/message/chat?id=1&peer=O'Neil");
        push.putExtra("mmf_switch", false);
        MainActivity a = Harness.launchBehindGuard(push);
        // handlePushIntent removes the path extra once read, so the same intent is not acted on
        // twice.
        assertFalse(a.getIntent().hasExtra("mmf_path"));
        WebView wv = a.getBridge().getWebView();

        // The navigation is posted with a delay; a second of looper time lets it run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        // The quote shows up as \' inside the JS literal; the Java source doubles the backslash.
        assertTrue(js, js.contains("uni.navigateTo({url:'/pages/message/chat?id=1&peer=O\\'Neil'})"));
        // Answering with the JSON string "no" reports that the web layer did not take the
        // navigation. A fresh evaluation then follows within the next 600 ms of looper time.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        ValueCallback<String> retry = shadowOf(wv).getLastEvaluatedJavascriptCallback();
        // An "ok" answer ends the retries. Five more seconds bring no new evaluation, so the last
        // callback is still this one.
        retry.onReceiveValue("\"ok\"");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(retry, shadowOf(wv).getLastEvaluatedJavascriptCallback());
    }
}
