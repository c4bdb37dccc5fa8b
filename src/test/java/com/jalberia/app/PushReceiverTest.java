package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.service.JPushMessageReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A push as the SDK hands it to the app's receiver. */
    static void deliver(Context context, String event, String extras, String... titleAndContent) {
        Intent push = new Intent(JPushMessageReceiver.ACTION)
                .putExtra(JPushMessageReceiver.EXTRA_EVENT, event)
                .putExtra("extras", extras);
        if (titleAndContent.length == 2) push.putExtra("title", titleAndContent[0]).putExtra("content", titleAndContent[1]);
        new MyJPushMessageReceiver().onReceive(context, push);
    }

    private String openedPath(String extras) {
        deliver(app, "opened", extras);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
        return open.getStringExtra("mmf_path");
    }

    @After
    public void background() {
        MainActivity.isForeground = false;
    }

    @Test
    public void openedPushOpensTheAppAtItsLandingPath() {
        assertEquals("/pages/message/chat?id=42&peer=Li%20Ming%2B",
                openedPath("{\"type\":\"chat\",\"conversation_id\":\"42\",\"peer\":\"Li Ming+\"}"));
        assertEquals("/pages/order/pick?pick=A%2F1", openedPath("{\"type\":\"pool_order\",\"order_id\":\"A/1\"}"));
        assertEquals("/pages/message/list", openedPath("{\"type\":\"system\"}"));
        // No route: the app still opens, at its start page.
        assertEquals(null, openedPath("{\"type\":\"chat\",\"conversation_id\":0}"));
        assertEquals(null, openedPath("not json"));
        assertEquals(null, openedPath("{\"type\":\"pool_order\"}"));
    }

    @Test
    public void arrivedPushShowsABigTextNotificationOnTheMessageChannel() {
        deliver(app, "arrived", "{\"type\":\"chat\",\"conversation_id\":7}", "新消息", "你好");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(MfNotifications.CH_MSG, n.getChannelId());
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你好", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("/pages/message/chat?id=7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mmf_path"));
        assertTrue(nm.getNotificationChannel(MfNotifications.CH_MSG) != null);
    }

    @Test
    public void arrivedPushWithoutTitleFallsBackToTheAppName() {
        deliver(app, "arrived", "{\"type\":\"system\"}");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("慢慢飞", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noNotificationWhileTheAppIsInFront() {
        MainActivity.isForeground = true;
        deliver(app, "arrived", "{\"type\":\"system\"}", "t", "c");
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
