/*
 * Handles push SDK callbacks for notifications: on arrival it records a pool_order's order id with
 * DutyWatchService for deduplication, on tap it starts the app through
 * MfNotifications.openAppIntent, and getNotification builds the notification itself on the
 * MfNotifications.CH_MSG channel. Arrival, tap and build all read the same notificationExtras JSON
 * through parseExtras, and the last two turn it into a page path through landingPath. No system
 * notification is shown while MainActivity.isForeground is true. Every callback catches its own
 * exceptions and logs them, so a bad payload never escapes to the SDK.
 */
package com.jalberia.app;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 极光事件接收器（Android 端）。
 *
 * <ul>
 *   <li>**`onNotifyMessageArrived`** —— 记听单基线（消息到达时就记下 pool_order 的 order_id，供去重）</li>
 *   <li>**`onNotifyMessageOpened`** —— 用户点通知，带上 landing path 打开应用</li>
 *   <li>**`getNotification`** —— 自定义通知样式（BigTextStyle）</li>
 * </ul>
 */
public class MyJPushMessageReceiver extends JPushMessageReceiver {

    /**
     * Log tag shared by every warning this receiver writes.
     */
    private static final String TAG = "MfJPush";

    /** 标签回调 */
    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
    }

    /** 别名回调 */
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
    }

    /**
     * 用户点击通知，用 landing path 打开应用。
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        try {
            // landingPath may return null (no extras, empty type, bad id), and that null is handed
            // to openAppIntent unchanged.
            context.startActivity(MfNotifications.openAppIntent(context, landingPath(notificationMessage)));
        } catch (Exception e) {
            Log.w(TAG, "onNotifyMessageOpened failed", e);
        }
    }

    /**
     * 收到推送到达（用户可能还没点开）。
     *
     * <p>把 pool_order 消息的 order_id 记听单基线，供 DutyWatchService 去重。</p>
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // The base handler runs first; the dedup record below is extra work whose failure is only
        // logged.
        super.onNotifyMessageArrived(context, notificationMessage);
        try {
            JSONObject extras = parseExtras(notificationMessage);
            // parseExtras returns null for absent or malformed JSON, and the "" default means a
            // missing type never matches.
            if (extras != null && "pool_order".equals(extras.optString("type", ""))) {
                String oid = extras.optString("order_id", "");
                // A blank order id is skipped so no empty entry is recorded.
                if (!oid.isEmpty()) {
                    DutyWatchService.rememberPushedOrder(context, oid);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "记听单基线失败（只影响去重）", e);
        }
    }

    /**
     * 自定义通知样式。
     *
     * <p>用 BigTextStyle 显示多行详情。</p>
     */
    @Override
    public Notification getNotification(Context context, NotificationMessage notificationMessage) {
        try {
            // Channels are created before building because the builder targets CH_MSG, and on
            // Android 8+ a notification posted to a channel that does not exist is not shown.
            MfNotifications.ensureChannels(context);
            // An empty or null title falls back to a fixed app title; empty content becomes ""
            // rather than null.
            String title = TextUtils.isEmpty(notificationMessage.notificationTitle) ? "慢慢飞" : notificationMessage.notificationTitle;
            String text = TextUtils.isEmpty(notificationMessage.notificationContent) ? "" : notificationMessage.notificationContent;
            // With no big text, the expanded view repeats the short content text.
            String bigText = TextUtils.isEmpty(notificationMessage.notificationBigText)
                ? text
                : notificationMessage.notificationBigText;

            // Auto-cancel removes the notification once tapped; its content intent carries the
            // same landing path as onNotifyMessageOpened.
            return new NotificationCompat.Builder(context, MfNotifications.CH_MSG)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(MfNotifications.contentIntent(context, landingPath(notificationMessage)))
                .build();
        } catch (Exception e) {
            Log.w(TAG, "getNotification failed", e);
            // Any failure while building is logged and null is returned instead of throwing.
            return null;
        }
    }

    /**
     * 是否显示通知：应用在前台时不显示。
     */
    @Override
    public boolean isNeedShowNotification(Context context, NotificationMessage notificationMessage, String activityName) {
        // Arguments are ignored; only the foreground flag decides, so the result is false while
        // the app is in front.
        return !MainActivity.isForeground;
    }

    // ---------- 内部辅助 ----------

    /**
     * 从通知 JSON `notificationExtras` 字段算出目标路径。
     *
     * <ul>
     *   <li>`chat`            → /pages/message/chat?id=X&peer=Y</li>
     *   <li>`pool_order`      → /pages/order/pick?pick=OID</li>
     *   <li>其它              → /pages/message/list</li>
     *   <li>无 extras / 空 type → null</li>
     * </ul>
     */
    private static String landingPath(NotificationMessage notificationMessage) {
        // Extras are parsed again on each call; nothing is cached between callbacks.
        JSONObject extras = parseExtras(notificationMessage);
        if (extras == null) return null;
        String type = extras.optString("type", "");
        if (type.isEmpty()) return null;

        if ("chat".equals(type)) {
            // A missing or non-numeric id gives the default 0, so only positive ids make a chat
            // path; e.g. id 12 and peer "x y" give "/pages/message/chat?id=12&peer=x%20y".
            int convId = extras.optInt("conversation_id", 0);
            if (convId <= 0) return null;
            StringBuilder sb = new StringBuilder("/pages/message/chat?id=").append(convId);
            String peer = extras.optString("peer", "");
            if (!peer.isEmpty()) sb.append("&peer=").append(encode(peer));
            return sb.toString();
        }
        if ("pool_order".equals(type)) {
            String oidPool = extras.optString("order_id", "");
            if (oidPool.isEmpty()) return null;
            return pickPath(oidPool);
        }
        // Any other non-empty type, known or not, lands on the message list.
        return "/pages/message/list";
    }

    /**
     * Null message, null or empty extras and invalid JSON all come back as null, so callers only
     * need a null check.
     */
    private static JSONObject parseExtras(NotificationMessage notificationMessage) {
        try {
            String raw = notificationMessage == null ? null : notificationMessage.notificationExtras;
            if (raw == null || raw.isEmpty()) return null;
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /** The order pick page, where a pool_order push and DutyWatchService's new-order notice both land. */
    static String pickPath(String orderId) {
        // The id is URL-encoded, e.g. "A 1" becomes "/pages/order/pick?pick=A%201".
        return "/pages/order/pick?pick=" + encode(orderId);
    }

    private static String encode(String s) {
        // URLEncoder form-encodes spaces as "+"; a literal "+" in the input is already "%2B", so
        // replacing "+" only turns spaces into "%20". Any encoding error yields "".
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return ""; }
    }
}
