package com.jalberia.app;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * The application. The push SDK starts on first use (ensurePushSdk), not at launch.
 */
public class App extends Application {

    private static boolean pushSdkReady = false;

    /** Initialises the JPush SDK once per process; later calls return at once. */
    public static synchronized void ensurePushSdk(Context context) {
        if (pushSdkReady) return;
        JPushInterface.init(context.getApplicationContext());
        pushSdkReady = true;
    }
}
