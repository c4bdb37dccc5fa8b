/*
 * Stand-in for the JPush Android SDK: the receiver base class. A push reaches it as a broadcast
 * (ACTION, with EXTRA_EVENT "arrived" or "opened" and the message fields as extras). On arrival it
 * shows the app's notification unless isNeedShowNotification says no, then calls
 * onNotifyMessageArrived; on a tap it calls onNotifyMessageOpened. The callbacks do nothing here:
 * subclasses override them.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = intent.getStringExtra("title");
        message.notificationContent = intent.getStringExtra("content");
        message.notificationBigText = intent.getStringExtra("big_text");
        message.notificationExtras = intent.getStringExtra("extras");
        if ("opened".equals(intent.getStringExtra(EXTRA_EVENT))) {
            onNotifyMessageOpened(context, message);
            return;
        }
        if (isNeedShowNotification(context, message, null)) {
            Notification n = getNotification(context, message);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (n != null && nm != null) nm.notify(intent.getIntExtra(EXTRA_ID, 1), n);
        }
        onNotifyMessageArrived(context, message);
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {}

    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {}

    public Notification getNotification(Context context, NotificationMessage notificationMessage) {
        return null;
    }

    public boolean isNeedShowNotification(Context context, NotificationMessage notificationMessage, String activityName) {
        return true;
    }
}
