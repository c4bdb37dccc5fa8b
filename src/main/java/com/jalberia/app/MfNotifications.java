/*
 * Creates notification channels on Android O and later, and builds message notifications whose tap
 * opens MainActivity, optionally with a route path. ensureChannels sets up the loud message
 * channel and ensureDutyChannel the silent persistent one, and each returns early if its channel
 * already exists. msgBuilder and newOrder post to CH_MSG and share contentIntent, which wraps
 * openAppIntent in a PendingIntent keyed by path.
 */
package com.jalberia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 通知渠道与点击 PendingIntent 的工具方法。
 */
public final class MfNotifications {

    /**
     * Static helpers only, so the class cannot be instantiated.
     */
    private MfNotifications() {}

    /** 消息通知渠道 */
    public static final String CH_MSG = "jalberia_msg_v3";

    /** 开工期间常驻提示的渠道(IMPORTANCE_MIN,无声无震动) */
    public static final String CH_DUTY = "mmf_duty";
    /**
     * Name and description shown for the duty channel in system notification settings.
     */
    private static final String CH_DUTY_NAME = "听单中";
    private static final String CH_DUTY_DESC = "开工期间的常驻提示；收工即消失";

    private static final String CH_MSG_NAME = "消息通知";
    private static final String CH_MSG_DESC = "新消息、订单动态等通知";

    /**
     * Below O there are no channels, so it returns at once. Because it returns as soon as CH_MSG
     * exists, changes to the settings below reach only devices that have not yet created that
     * channel id.
     */
    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // 渠道已存在则跳过
            if (nm.getNotificationChannel(CH_MSG) != null) return;

            // IMPORTANCE_HIGH + 自定义提示音 raw/jalberia_notify
            NotificationChannel chMsg = new NotificationChannel(CH_MSG, CH_MSG_NAME, NotificationManager.IMPORTANCE_HIGH);
            chMsg.setDescription(CH_MSG_DESC);
            // Public visibility lets full message content show on the lock screen.
            chMsg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // An android.resource URI pointing to res/raw/jalberia_notify in this package;
            // renaming the raw file breaks the custom sound.
            Uri rawSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + ctx.getPackageName() + "/raw/jalberia_notify");
            // Marks the custom sound as notification audio, so it plays with the notification
            // volume.
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            chMsg.setSound(rawSound, audioAttrs);
            chMsg.enableVibration(true);
            chMsg.enableLights(true);
            chMsg.setLightColor(0xFFFFC53D);
            nm.createNotificationChannel(chMsg);
        } catch (Exception e) {
            // Failures are only logged, so posting still goes ahead without the channel.
            Log.w("MfNotifications", "ensureChannels failed", e);
        }
    }

    /**
     * 点击通知拉起 MainActivity;path 非空时以 mmf_path extra 传入,空 path 只拉起首页。
     */
    public static Intent openAppIntent(Context ctx, String path) {
        // NEW_TASK allows starting from a non-activity context; SINGLE_TOP hands the intent to a
        // MainActivity already on top through onNewIntent instead of creating another one.
        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (path != null && !path.isEmpty()) {
            launch.putExtra("mmf_path", path);
        }
        return launch;
    }

    public static PendingIntent contentIntent(Context ctx, String path) {
        Intent launch = openAppIntent(ctx, path);
        // Request codes come from the path hash, so different paths get separate PendingIntents; a
        // repeated path reuses one, and FLAG_UPDATE_CURRENT refreshes its extras. A null path uses
        // 0.
        int reqCode = path == null ? 0 : path.hashCode();
        // FLAG_IMMUTABLE sets the mutability that newer Android versions require every
        // PendingIntent to declare.
        return PendingIntent.getActivity(ctx, reqCode, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 创建开工常驻提示渠道(已存在则跳过) */
    public static void ensureDutyChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (nm.getNotificationChannel(CH_DUTY) != null) return;
            // Minimum importance keeps the persistent notice out of the status bar and stops it
            // from making any alert.
            NotificationChannel c = new NotificationChannel(CH_DUTY, CH_DUTY_NAME,
                    NotificationManager.IMPORTANCE_MIN);
            c.setDescription(CH_DUTY_DESC);
            c.setSound(null, null);
            c.enableVibration(false);
            c.enableLights(false);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        } catch (Exception e) {
            Log.w("MfNotifications", "ensureDutyChannel failed", e);
        }
    }

    /**
     * 新订单通知:消息渠道 + 高优先级。
     */
    public static Notification newOrder(Context ctx, String title, String text, String bigText, String path) {
        // High priority governs ordering on pre-O devices; on O and later the channel importance
        // governs instead.
        return msgBuilder(ctx, title, text, bigText, path)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    /**
     * 消息通知的 Builder;声音、震动由渠道配置决定,点击打开 path 对应页面。
     */
    public static NotificationCompat.Builder msgBuilder(Context ctx, String title, String text, String bigText, String path) {
        // The big text shows when the notification is expanded, and auto-cancel removes it once it
        // is tapped.
        return new NotificationCompat.Builder(ctx, CH_MSG)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setAutoCancel(true)
                .setContentIntent(contentIntent(ctx, path));
    }

}
