/*
 * Stand-in for the JPush Android SDK: the result of a tag or alias operation, passed to
 * JPushMessageReceiver's callbacks. The app reads none of its members.
 */
package cn.jpush.android.api;

public class JPushMessage {
}
