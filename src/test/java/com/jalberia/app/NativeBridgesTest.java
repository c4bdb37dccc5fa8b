/*
 * Drives the audio recorder, duty watch, WeChat login and WeChat pay bridges on an activity
 * launched fresh before each test. Calls go through Harness.call, and answers are read from its
 * Reply. The duty-watch test builds the service from the intent the plugin sent, since Robolectric
 * only records started services. The WeChat tests create the entry activities by hand and call
 * onResp on them, as the SDK would.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.jalberia.app.wxapi.WXEntryActivity;
import com.jalberia.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.StubServer;

/** The plugins and entry points the first commit registers or names but did not hold. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgesTest {
    private MainActivity a;
    private Application app;

    @Before
    public void setUp() throws Exception {
        a = Harness.launch(null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void audioRecorderStartThenStopGivesTheFile() throws Exception {
        // Granting the permission up front lets start resolve at once without a prompt. A second
        // start while recording rejects with the already-recording message.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Harness.call(a, "AudioRecorder", "start", new JSObject()).data();
        assertEquals("正在录音中", Harness.call(a, "AudioRecorder", "start", new JSObject()).error());
        // The recorder's duration follows the clock the looper advances, so 1.5 s of idling yields
        // a duration of at least 1500.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        org.json.JSONObject rec = Harness.call(a, "AudioRecorder", "stop", new JSObject()).data();
        assertTrue(new File(rec.getString("path")).isFile());
        assertTrue(rec.getLong("duration") >= 1500);
        // A stop with no recording in progress rejects rather than resolving empty.
        assertEquals("没有在录音", Harness.call(a, "AudioRecorder", "stop", new JSObject()).error());
    }

    @Test
    public void audioRecorderRejectsWhenThePermissionIsRefused() throws Exception {
        // Without the permission, start asks for RECORD_AUDIO and leaves the call unanswered until
        // the result comes in.
        Harness.Reply start = Harness.call(a, "AudioRecorder", "start", new JSObject());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Feeding the denial back through the activity's result callback is what settles the
        // pending start call.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未获得录音权限", start.error());
    }

    @Test
    public void dutyWatchAnnouncesEachNewPoolOrderOnceAndClearsTheNoticeOffDuty() throws Exception {
        // The stub server serves pool orders and accepts only the bearer token "tok".
        Path root = Files.createTempDirectory("pool");
        StubServer pool = StubServer.start(0, root, "tok");
        try {
            pool.addOrder("A1", "机场接送", "浦东机场 → 人民广场");
            pool.addOrder("B2", "同城急送", "静安寺 → 徐家汇");
            // A1 came by push before the watch saw it.
            PushReceiverTest.deliver(app, "arrived", "{\"type\":\"pool_order\",\"order_id\":\"A1\"}");

            // A missing url or a missing token each rejects before any service is started.
            assertEquals("URL 为空", Harness.call(a, "DutyWatch", "start", new JSObject().put("token", "tok")).error());
            assertEquals("token 为空", Harness.call(a, "DutyWatch", "start", new JSObject().put("url", "http://x/")).error());
            Harness.call(a, "DutyWatch", "start", new JSObject()
                    .put("url", "http://127.0.0.1:" + pool.port() + "/orders").put("token", "tok")).data();
            // The plugin only sends the service intent. The test builds DutyWatchService from it
            // and runs onStartCommand so that polling begins.
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<DutyWatchService> service = Robolectric.buildService(DutyWatchService.class, started).create().startCommand(0, 1);

            // The service goes foreground with a notification on the duty channel.
            Notification duty = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals(MfNotifications.CH_DUTY, duty.getChannelId());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Polling runs off the main thread, so the test waits in real time, up to 10 s, for
            // two notifications. It then sleeps 300 ms more so that a stray third would show up.
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(nm).getAllNotifications().size() < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
            Thread.sleep(300);
            List<Notification> all = shadowOf(nm).getAllNotifications();
            // Two, not three: the earlier push for A1 marked that order as seen. So only B2 is
            // announced, and only once.
            assertEquals(2, all.size());
            // Order notifications use the order id's hashCode as their id, so each order has one
            // notification slot.
            Notification order = shadowOf(nm).getNotification("B2".hashCode());
            assertEquals(MfNotifications.CH_MSG, order.getChannelId());
            // Tapping the notice opens the app on the pick page for that order, through the same
            // mmf_path extra that push deep links use.
            assertEquals("/pages/order/pick?pick=B2", shadowOf(order.contentIntent).getSavedIntent().getStringExtra("mmf_path"));

            // stop asks the system to stop the service. Destroying it then removes one
            // notification, leaving one.
            Harness.call(a, "DutyWatch", "stop", new JSObject()).data();
            assertEquals(DutyWatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
        } finally {
            pool.stop();
        }
    }

    @Test
    public void wechatLoginResultReachesThePendingCall() throws Exception {
        // WeChat is absent, so Harness.pendingLogin plants the kept-alive call that login would
        // leave. The entry activity's callback is what answers it.
        Harness.Reply ok = Harness.pendingLogin(a);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // The entry activity finishes at once in create, yet onResp can still be called on it
        // directly.
        assertTrue(entry.isFinishing());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        resp.state = "mmf_app_login";
        entry.onResp(resp);
        // The code from the response is resolved to the waiting login call.
        assertEquals("wx-code-1", ok.data().getString("code"));

        Harness.Reply cancelled = Harness.pendingLogin(a);
        SendAuth.Resp cancel = new SendAuth.Resp();
        // errCode -2 must map to the plugin's cancelled error code on the rejection.
        cancel.errCode = -2;
        entry.onResp(cancel);
        assertEquals(WxLoginPlugin.ERR_CANCELLED, cancelled.await().getJSONObject("error").getString("code"));
    }

    @Test
    public void wechatPayResultReachesTheWebLayer() throws Exception {
        // Pay results reach the page as a wechatPayResult event to listeners, not as the answer to
        // the wechatPay call.
        Harness.Reply events = Harness.listen(a, "Pay", "wechatPayResult");
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        assertTrue(entry.isFinishing());
        PayResp resp = new PayResp();
        resp.errCode = -1;
        resp.errStr = "签名错误";
        entry.onResp(resp);
        // errCode and errStr are passed through unchanged in the event data.
        assertEquals(-1, events.await().getJSONObject("data").getInt("errCode"));
        assertEquals("签名错误", events.await().getJSONObject("data").getString("errStr"));
    }
}
