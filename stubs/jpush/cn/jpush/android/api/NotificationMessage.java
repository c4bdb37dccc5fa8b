/*
 * Stand-in for the JPush Android SDK: a push notification as the receiver's callbacks get it.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationContent;
    public String notificationBigText;
    /** The payload's custom fields, as a JSON object string. */
    public String notificationExtras;
}
