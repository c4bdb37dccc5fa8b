/*
 * Gives the Capacitor web layer device location through the system LocationManager, either as a
 * one-shot answer or as a continuous watch. A one-shot request first checks permission, then
 * returns a last-known fix under two minutes old; otherwise it asks the network provider once,
 * with a timeout that hands off to a single GPS request. Each path resolves the call with lat, lng
 * and accuracy. A watch registers one listener on the chosen providers, emits "fix" events, and
 * uses its own main-looper Handler to emit a "fail" timeout event if no fix arrives. The watches
 * map keyed by id is shared by startWatch, clearWatch and handleOnDestroy, so each registered
 * listener can later be unregistered.
 */
package com.jalberia.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 客户端定位,基于系统 LocationManager。
 *
 * getCurrentPosition(一次性,优先 network 快路径,超时再退 GPS)、
 * watchPosition / clearWatch(持续监听,触发 fix 事件)。返回 {lat,lng,accuracy}。
 */
@CapacitorPlugin(
    name = "Location",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class LocationPlugin extends Plugin {

    // Log tag shared by every warning this plugin writes.
    private static final String TAG = "MMFLoc";
    // GPS 兜底超时
    private static final int GPS_TIMEOUT_MS = 6000;
    // network(WiFi/基站)快路径超时,超时再退 GPS
    private static final int NETWORK_TIMEOUT_MS = 8000;

    // 持续监听(watchPosition/clearWatch)的活动监听器
    private static final class Watch {
        /**
         * The exact listener instance passed to requestLocationUpdates, kept because removeUpdates
         * unregisters by listener.
         */
        final LocationListener listener;
        /**
         * Providers the listener was registered on, in the order startWatch chose them.
         */
        final List<String> providers;
        // 该 watch 的超时兜底 Handler
        final Handler timeoutHandler;
        Watch(LocationListener listener, List<String> providers, Handler timeoutHandler) {
            this.listener = listener;
            this.providers = providers;
            this.timeoutHandler = timeoutHandler;
        }
    }

    /** id → Watch */
    private final Map<Integer, Watch> watches = new ConcurrentHashMap<>();
    // 本地递增的 watch id
    private int nextWatchId = 1;

    // Only reports whether fine or coarse location is granted; it never prompts and never rejects.
    @PluginMethod
    public void checkLocationPermission(PluginCall call) {
        boolean granted = hasLocationPermission();
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    // The string "continueLocate" must match the @PermissionCallback method name, because
    // Capacitor calls that method by name after the permission dialog.
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        try {
            // 已授权直接定位;未授权先请求授权,定位动作放在授权回调里
            if (!hasLocationPermission()) {
                requestPermissionForAlias("location", call, "continueLocate");
            } else {
                continueLocate(call);
            }
        } catch (Exception e) {
            Log.w(TAG, "getCurrentPosition fail: " + e);
            call.reject("定位失败:" + e.getMessage());
        }
    }

    // ----- 持续监听 -----

    @PluginMethod
    public void watchPosition(PluginCall call) {
        try {
            // ask=false 时不弹授权框,未授权直接失败
            boolean nonInteractive = Boolean.FALSE.equals(call.getBoolean("ask", true));
            if (!hasLocationPermission()) {
                if (nonInteractive) {
                    // Watch failures are sent both as a "fail" event and as a rejected call, so
                    // listeners see the denial as well as the caller.
                    notifyListeners("fail", reason("denied"));
                    call.reject("未获得定位权限");
                } else {
                    requestPermissionForAlias("location", call, "continueWatch");
                }
            } else {
                startWatch(call);
            }
        } catch (Exception e) {
            Log.w(TAG, "watchPosition fail: " + e);
            call.reject("定位失败:" + e.getMessage());
        }
    }

    // Runs after the permission dialog and checks again, because the user may have denied the
    // request.
    @PermissionCallback
    private void continueWatch(PluginCall call) {
        if (!hasLocationPermission()) {
            notifyListeners("fail", reason("denied"));
            call.reject("未获得定位权限");
        } else {
            startWatch(call);
        }
    }

    private void startWatch(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // A null service rejects at once and registers nothing.
        if (lm == null) {
            call.reject("系统定位服务不可用");
            return;
        }
        // High accuracy only decides whether GPS is added to the provider list; it does not change
        // the interval or distance filter.
        boolean highAccuracy = Boolean.TRUE.equals(call.getBoolean("enableHighAccuracy", false));
        // Lower bounds keep options usable: minTimeMs is at least 1000 (500 becomes 1000),
        // timeoutMs at least 3000 (1000 becomes 3000), and maxAgeMs at least 0.
        long minTimeMs = Math.max(1000, call.getInt("minTimeMs", 2000));
        // A negative distance becomes 0, which means updates are filtered by time only.
        float minDistanceM = Math.max(0, call.getInt("minDistanceM", 0));
        // 首个 fix 的超时兜底
        long timeoutMs = Math.max(3000, call.getInt("timeoutMs", 20000));
        // lastKnown 缓存可接受的最大年龄
        long maxAgeMs = Math.max(0, call.getInt("maxAgeMs", 5000));
        // Ids start at 1 and rise by one for each watch, so the -1 that clearWatch uses when no id
        // is given never matches a watch.
        final int watchId = nextWatchId++;
        // This handler carries only this watch's timeout, so removeCallbacksAndMessages(null) on
        // it cancels just that timeout.
        final Handler handler = new Handler(Looper.getMainLooper());
        // 本 watch 是否交付过 fix
        final boolean[] gotFirstFix = { false };
        // 交付一条位置(fix 事件)
        final LocationListener listener = new LocationListener() {
            // Null locations are ignored. Every real fix sets the first-fix flag, cancels the
            // pending timeout and emits a "fix" event, which, unlike the one-shot result, also
            // carries provider and time.
            @Override public void onLocationChanged(Location loc) {
                if (loc == null) return;
                gotFirstFix[0] = true;
                handler.removeCallbacksAndMessages(null);
                JSObject r = new JSObject();
                r.put("lat", loc.getLatitude());
                r.put("lng", loc.getLongitude());
                // A location without accuracy reports 0 rather than leaving the field out.
                r.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 0d);
                r.put("provider", loc.getProvider() == null ? "" : loc.getProvider());
                r.put("time", loc.getTime());
                notifyListeners("fix", r);
            }
            @Override public void onStatusChanged(String p, int s, Bundle e) { }
            @Override public void onProviderEnabled(String p) { }
            @Override public void onProviderDisabled(String p) { }
        };
        // GPS is listed first only when high accuracy is on and GPS is enabled. Network is added
        // whenever it is enabled, and GPS is a fallback when nothing else qualified. Example: high
        // accuracy off, network off, GPS on gives [gps].
        List<String> providers = new ArrayList<>();
        try {
            if (highAccuracy && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
            if (providers.isEmpty() && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) { }
        // With no enabled provider, the call is rejected before any listener is registered.
        if (providers.isEmpty()) {
            call.reject("定位服务未开启");
            return;
        }
        try {
            // The single listener is registered on every chosen provider, so fixes from GPS and
            // network arrive through the same callback.
            for (String p : providers) {
                lm.requestLocationUpdates(p, minTimeMs, minDistanceM, listener, Looper.getMainLooper());
            }
        } catch (SecurityException se) {
            notifyListeners("fail", reason("denied"));
            call.reject("未获得定位权限");
            return;
        } catch (Exception e) {
            Log.w(TAG, "requestLocationUpdates fail: " + e);
            call.reject("定位失败:" + e.getMessage());
            return;
        }
        // 登记,供 clearWatch/destroy 通过 watchId 移除同一 listener
        watches.put(watchId, new Watch(listener, providers, handler));
        // 起步热拿:首个 provider 的 lastKnown 足够新鲜就先送一条
        try {
            // Only the first provider's cache is tried, which is GPS whenever high accuracy put it
            // first.
            Location last = lm.getLastKnownLocation(providers.get(0));
            // Example: with maxAgeMs 5000, a 3-second-old fix is delivered at once. The timeout is
            // posted after this point, so what later silences it is the gotFirstFix flag, not the
            // handler cancel.
            if (last != null && System.currentTimeMillis() - last.getTime() <= maxAgeMs) {
                listener.onLocationChanged(last);
            }
        } catch (Exception ignore) { }
        // 安全网:超时内没有 fix 就发 fail 事件
        handler.postDelayed(() -> {
            // The containsKey check keeps a watch that has already been cleared from emitting a
            // late timeout.
            if (!gotFirstFix[0] && watches.containsKey(watchId)) {
                notifyListeners("fail", reason("timeout"));
            }
        }, timeoutMs);
        JSObject ok = new JSObject();
        // The caller must keep this id to pass back to clearWatch.
        ok.put("id", watchId);
        call.resolve(ok);
    }

    @PluginMethod
    public void clearWatch(PluginCall call) {
        // A missing id becomes -1, which matches no watch, yet the call still resolves.
        int id = call.getInt("id", -1);
        removeWatch(id);
        call.resolve();
    }

    // The watch leaves the map first, so its pending timeout sees containsKey false; then the
    // listener is unregistered and the timeout is cancelled.
    private void removeWatch(int id) {
        Watch w = watches.remove(id);
        if (w != null) {
            try {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) lm.removeUpdates(w.listener);
            } catch (Exception ignore) { }
            try { w.timeoutHandler.removeCallbacksAndMessages(null); } catch (Exception ignore) { }
        }
    }

    @Override
    public void handleOnDestroy() {
        // The keys are copied because removeWatch changes the map while the loop runs.
        for (Integer id : new ArrayList<>(watches.keySet())) removeWatch(id);
        super.handleOnDestroy();
    }

    // Payload for "fail" events; the reasons used here are "denied" and "timeout".
    private JSObject reason(String r) {
        JSObject o = new JSObject();
        o.put("reason", r);
        return o;
    }

    // Either permission is enough, so a grant of coarse location alone still passes.
    private boolean hasLocationPermission() {
        return getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // 授权回调:未授权则失败,否则执行一次性定位
    @PermissionCallback
    private void continueLocate(PluginCall call) {
        // Checked again because this also runs as the permission callback, after a possible
        // denial.
        if (!hasLocationPermission()) {
            call.reject("未获得定位权限");
            return;
        }
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                call.reject("系统定位服务不可用");
                return;
            }
            // 有新鲜缓存直接返回
            Location last = bestLastKnown(lm);
            // A fresh cached fix answers at once, with no provider request.
            if (last != null) {
                resolvePosition(call, last);
                return;
            }
            // 无缓存 → network 优先,超时再退 GPS
            final boolean[] done = { false };
            // Guarded by its own done flag, so the GPS stage starts at most once even if the
            // network stage calls onTimeout more than once.
            final Runnable tryGps = new Runnable() {
                @Override public void run() {
                    synchronized (done) { if (done[0]) return; done[0] = true; }
                    singleFix(lm, LocationManager.GPS_PROVIDER, GPS_TIMEOUT_MS, call);
                }
            };
            // Worst case: 8000 ms waiting on network plus 6000 ms on GPS, so the call is rejected
            // about 14 seconds after it started.
            singleFixWithTimeout(lm, LocationManager.NETWORK_PROVIDER, NETWORK_TIMEOUT_MS, call, tryGps);
        } catch (Exception e) {
            Log.w(TAG, "continueLocate fail: " + e);
            call.reject("定位失败:" + e.getMessage());
        }
    }

    // 单 provider 抓一次位置,onTimeout 在该 provider 超时内未出 fix 或被关闭时触发(链式兜底)
    private void singleFixWithTimeout(LocationManager lm, String provider, int timeoutMs,
                                      PluginCall call, Runnable onTimeout) {
        try {
            // A disabled provider skips straight to the next stage without waiting.
            if (!lm.isProviderEnabled(provider)) { onTimeout.run(); return; }
            // The listener, the provider-disabled callback and the timer share this flag;
            // whichever sets it first acts, and the others return.
            final boolean[] done = { false };
            final Handler h = new Handler(Looper.getMainLooper());
            final LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    synchronized (done) { if (done[0]) return; done[0] = true; }
                    // Cancels the timer so onTimeout cannot also fire after a success.
                    h.removeCallbacksAndMessages(null);
                    try { lm.removeUpdates(this); } catch (Exception ignore) { }
                    resolvePosition(call, loc);
                }
                @Override public void onStatusChanged(String p, int s, Bundle e) { }
                @Override public void onProviderEnabled(String p) { }
                @Override public void onProviderDisabled(String p) {
                    // 该 provider 已关:直接交给下一级
                    synchronized (done) { if (done[0]) return; done[0] = true; }
                    h.removeCallbacksAndMessages(null);
                    try { lm.removeUpdates(this); } catch (Exception ignore) { }
                    onTimeout.run();
                }
            };
            // On timeout the listener is removed before handing over, so a late network fix cannot
            // resolve the call after GPS has begun.
            h.postDelayed(() -> {
                synchronized (done) { if (done[0]) return; done[0] = true; }
                try { lm.removeUpdates(listener); } catch (Exception ignore) { }
                onTimeout.run();
            }, timeoutMs);
            // requestSingleUpdate:只取一次位置
            if (!hasLocationPermission()) {
                call.reject("缺少定位权限,请授权后重试");
                return;
            }
            // Callbacks arrive on the main looper, the same thread as the timer, so their order is
            // decided there.
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (Exception e) {
            Log.w(TAG, "singleFixWithTimeout fail: " + e);
            // Any exception also moves on to the next stage instead of rejecting.
            onTimeout.run();
        }
    }

    // Last stage of the chain: every failure path rejects the call and none falls back further.
    private void singleFix(LocationManager lm, String provider, int timeoutMs, PluginCall call) {
        try {
            // A disabled GPS at this point means network also failed, so the message speaks of a
            // timeout.
            if (!lm.isProviderEnabled(provider)) {
                call.reject("定位超时,请到室外或检查定位服务");
                return;
            }
            final boolean[] done = { false };
            final Handler h = new Handler(Looper.getMainLooper());
            final LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    synchronized (done) { if (done[0]) return; done[0] = true; }
                    h.removeCallbacksAndMessages(null);
                    try { lm.removeUpdates(this); } catch (Exception ignore) { }
                    resolvePosition(call, loc);
                }
                @Override public void onStatusChanged(String p, int s, Bundle e) { }
                @Override public void onProviderEnabled(String p) { }
                @Override public void onProviderDisabled(String p) {
                    // 定位中途关了:立即失败
                    synchronized (done) { if (done[0]) return; done[0] = true; }
                    h.removeCallbacksAndMessages(null);
                    try { lm.removeUpdates(this); } catch (Exception ignore) { }
                    call.reject("定位失败,请检查定位服务");
                }
            };
            // If no fix arrives within timeoutMs (6000 from tryGps), the call is rejected.
            h.postDelayed(() -> {
                synchronized (done) { if (done[0]) return; done[0] = true; }
                try { lm.removeUpdates(listener); } catch (Exception ignore) { }
                call.reject("定位超时,请稍后重试");
            }, timeoutMs);
            // requestSingleUpdate:只取一次位置
            if (!hasLocationPermission()) {
                call.reject("缺少定位权限,请授权后重试");
                return;
            }
            lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (Exception e) {
            Log.w(TAG, "singleFix fail: " + e);
            call.reject("定位失败:" + e.getMessage());
        }
    }

    // 两个 provider 的 lastKnown 取最新;超过 2 分钟视为过期,返回 null
    private static final long MAX_CACHE_MS = 2 * 60 * 1000L;
    // Collects the last-known fix of each enabled provider and keeps the newest one.
    private Location bestLastKnown(LocationManager lm) {
        Location best = null;
        for (String p : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            try {
                if (!lm.isProviderEnabled(p)) continue;
                // 权限未授予时不调 lastKnown
                Location l = hasLocationPermission() ? lm.getLastKnownLocation(p) : null;
                // The later getTime wins; for example, a GPS fix 10 s old beats a network fix 40 s
                // old.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Exception ignore) { }
        }
        // Example: a newest fix 3 minutes old exceeds 120000 ms and yields null, which makes
        // continueLocate ask the providers for a fresh fix.
        if (best != null && System.currentTimeMillis() - best.getTime() > MAX_CACHE_MS) return null;
        return best;
    }

    // The one-shot result has only lat, lng and accuracy (0 when absent), and leaves out the
    // provider and time that watch events include.
    private void resolvePosition(PluginCall call, Location loc) {
        JSObject r = new JSObject();
        r.put("lat", loc.getLatitude());
        r.put("lng", loc.getLongitude());
        r.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 0d);
        call.resolve(r);
    }
}
