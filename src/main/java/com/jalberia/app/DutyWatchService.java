/*
 * Foreground service that polls the order-pool endpoint and raises one notification for each order
 * that has not been announced before. start packs the URL and token into the Intent.
 * onStartCommand posts the ongoing duty notification and then schedules poll on a single
 * background thread, replacing any earlier poller. Both poll and rememberPushedOrder go through
 * markAnnounced, which keeps the announced ids in SharedPreferences. An order seen by polling or
 * by a push is therefore notified once, and a new process reads the same set.
 */
package com.jalberia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 开工期间的前台服务：CH_DUTY 上挂常驻提示，按固定间隔问订单池
 * （GET url，Authorization: Bearer token，返回 {"orders":[{"order_id","title","detail"}]}），
 * 没提醒过、也没被推送提醒过的订单发一条新订单通知，点开进抢单页。
 */
public class DutyWatchService extends Service {

    private static final String TAG = "MMFDuty";
    /**
     * These extra keys link start, which writes them, to onStartCommand, which reads them.
     */
    static final String EXTRA_URL = "url";
    static final String EXTRA_TOKEN = "token";
    static final int DUTY_NOTIFICATION_ID = 7001;
    /**
     * This is a delay measured after each poll ends, not a fixed rate. A slow request, bounded by
     * the 15-second connect and read timeouts, stretches the cycle instead of stacking up polls.
     */
    static final long POLL_INTERVAL_S = 15;

    /** 已提醒过的 order_id（轮询发的和推送来的都记），存盘以便新进程也读得到。 */
    private static final String PREFS = "mmf_duty";
    private static final String KEY_ANNOUNCED = "announced_orders";

    /**
     * A single thread, so polls never overlap and each markAnnounced check sees the previous
     * poll's writes.
     */
    private ScheduledExecutorService poller;

    static void start(Context context, String url, String token) {
        Intent intent = new Intent(context, DutyWatchService.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TOKEN, token);
        // From Android O a service started in the background must use startForegroundService. That
        // service then has to call startForeground within a few seconds, which onStartCommand does
        // first thing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, DutyWatchService.class));
    }

    /** 推送已提醒过这个订单，轮询不再重复提醒。 */
    public static void rememberPushedOrder(Context context, String orderId) {
        markAnnounced(context, orderId);
    }

    /** 记下 orderId；之前没记过返回 true。 */
    private static synchronized boolean markAnnounced(Context context, String orderId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_ANNOUNCED, new HashSet<>()));
        if (!ids.add(orderId)) return false;
        prefs.edit().putStringSet(KEY_ANNOUNCED, ids).commit();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the URL check, because a service started as foreground must
        // call it even when it is about to stop itself.
        MfNotifications.ensureDutyChannel(this);
        MfNotifications.ensureChannels(this);
        Notification duty = new NotificationCompat.Builder(this, MfNotifications.CH_DUTY)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("听单中")
                .setContentText("有新订单会第一时间提醒你")
                .setOngoing(true)
                .setContentIntent(MfNotifications.contentIntent(this, null))
                .build();
        startForeground(DUTY_NOTIFICATION_ID, duty);

        // START_REDELIVER_INTENT makes the system redeliver the last Intent after a process kill,
        // so the URL and token come back. A null intent is still tolerated and leads to stopSelf.
        final String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        final String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
        if (url == null || url.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start, for example with a new token, shuts down the old schedule so only one
        // poller runs.
        if (poller != null) poller.shutdownNow();
        poller = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs the first poll immediately.
        poller.scheduleWithFixedDelay(() -> poll(url, token), 0, POLL_INTERVAL_S, TimeUnit.SECONDS);
        return START_REDELIVER_INTENT;
    }

    private void poll(String url, String token) {
        try {
            // A reply without an "orders" array produces no notifications. A body that is not JSON
            // throws and is caught below.
            JSONArray orders = new JSONObject(fetch(url, token)).optJSONArray("orders");
            if (orders == null) return;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.optJSONObject(i);
                String oid = o == null ? "" : o.optString("order_id", "");
                // Entries that are not objects or have no order_id are skipped. An id is marked
                // before its notification is posted, so the next poll never repeats it.
                if (oid.isEmpty() || !markAnnounced(this, oid)) continue;
                String title = o.optString("title", "");
                // An empty title falls back to a generic text, and the detail falls back to the
                // same text.
                String text = title.isEmpty() ? "有新订单可抢" : title;
                String path = MyJPushMessageReceiver.pickPath(oid);
                // Using the id's hash as the notification id means re-notifying the same order
                // replaces its notification instead of adding another.
                nm.notify(oid.hashCode(), MfNotifications.newOrder(this, "新订单", text, o.optString("detail", text), path));
            }
        } catch (Exception e) {
            Log.w(TAG, "问订单池失败: " + e);
        }
    }

    private static String fetch(String url, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // The header is sent only when the token is non-empty.
        if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a poll that is in flight, so no notification is raised after the
        // service is gone.
        if (poller != null) poller.shutdownNow();
        // Passing true removes the ongoing duty notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
