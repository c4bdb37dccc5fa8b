package com.jalberia.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity and calls plugins as the web layer does. */
final class Harness {
    private Harness() {}

    /** MainActivity created, started and resumed, with a WebView package installed as on every device. */
    static MainActivity launch(Intent intent) throws Exception {
        // FileProvider keeps each authority's roots in a static cache, which would still point at
        // the files dir of an earlier test; a process starts with it empty.
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * SecurityGuard refuses here and stays in force, so this runs the setup that follows it in
     * onCreate, in the same order, on the launched activity.
     */
    static MainActivity launchBehindGuard(Intent intent) throws Exception {
        MainActivity a = launch(intent);
        for (String step : new String[] {"initH5LocalContent", "overrideFileChooser", "overrideWebViewClient", "armMainFrameWatchdog"}) {
            run(a, step);
        }
        Method push = MainActivity.class.getDeclaredMethod("handlePushIntent", Intent.class);
        push.setAccessible(true);
        push.invoke(a, a.getIntent());
        return a;
    }

    static void run(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    /** Every answer a call gets: resolve/reject once, or each event of a listener. */
    static final class Reply {
        final List<JSONObject> answers = new CopyOnWriteArrayList<>();

        /** Runs the main looper until the call has an answer (plugins that work on a thread post back). */
        JSONObject await() {
            long end = System.currentTimeMillis() + 10000;
            while (answers.isEmpty() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.yield();
            }
            assertTrue("no answer", !answers.isEmpty());
            return answers.get(answers.size() - 1);
        }

        JSONObject data() throws Exception {
            JSONObject r = await();
            assertTrue("rejected: " + r, r.getBoolean("success"));
            return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
        }

        /** The rejection's message. */
        String error() throws Exception {
            JSONObject r = await();
            assertTrue("resolved: " + r, !r.getBoolean("success"));
            return r.getJSONObject("error").getString("message");
        }
    }

    static Reply call(MainActivity a, String plugin, String method, JSObject data) throws Exception {
        Reply reply = new Reply();
        a.getBridge().getPlugin(plugin).invoke(method, newCall(a, plugin, method, data, reply));
        ShadowLooper.idleMainLooper();
        return reply;
    }

    static PluginCall newCall(MainActivity a, String plugin, String method, JSObject data, Reply reply) {
        MessageHandler handler = new MessageHandler(a.getBridge(), a.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
                try {
                    JSONObject r = new JSONObject().put("success", err == null);
                    if (ok != null) r.put("data", new JSONObject(ok.toString()));
                    if (err != null) r.put("error", new JSONObject(err.toString()));
                    reply.answers.add(r);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        return new PluginCall(handler, plugin, "cb-" + method, method, data);
    }

    /**
     * WeChat can't be had here and the SDK checks for it before login goes on, so this leaves a
     * pending WxLogin.login call in place as login does once WeChat took the request.
     */
    static Reply pendingLogin(MainActivity a) throws Exception {
        Reply reply = new Reply();
        PluginCall call = newCall(a, "WxLogin", "login", new JSObject(), reply);
        call.setKeepAlive(true);
        staticField(WxLoginPlugin.class, "sPending").set(null, call);
        ((Handler) staticField(WxLoginPlugin.class, "MAIN").get(null))
                .postDelayed((Runnable) staticField(WxLoginPlugin.class, "TIMEOUT_TASK").get(null), 10 * 60 * 1000L);
        return reply;
    }

    static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Listens for a plugin's event as the web layer's addListener does. */
    static Reply listen(MainActivity a, String plugin, String event) throws Exception {
        return call(a, plugin, "addListener", new JSObject().put("eventName", event));
    }
}
