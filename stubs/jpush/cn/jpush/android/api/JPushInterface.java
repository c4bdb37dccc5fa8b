/*
 * Stand-in for the JPush Android SDK, which no registry here serves: only the members the app calls.
 * init registers this install once and keeps its registration id in the app's private preferences.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class JPushInterface {
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_ID = "registration_id";
    private static volatile boolean initialized;

    private JPushInterface() {}

    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_ID)) {
            prefs.edit().putString(KEY_ID, UUID.randomUUID().toString().replace("-", "").substring(0, 19)).commit();
        }
        initialized = true;
    }

    /** "" until {@link #init} ran in this process, then the id this install registered with. */
    public static String getRegistrationID(Context context) {
        if (!initialized) return "";
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }
}
