/*
 * Capacitor bridge that starts the order-pool polling service with a URL and a login token, and
 * stops it again. A missing key counts as empty through the "" default, so either value being
 * absent rejects the call before the service is touched.
 */
package com.jalberia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 听单桥：开工时启动 {@link DutyWatchService} 盯订单池，收工时停掉。
 */
@CapacitorPlugin(name = "DutyWatch")
public class DutyWatchPlugin extends Plugin {

    /** 开工：url 是订单池接口，token 是用户的登录凭证。 */
    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url", "");
        String token = call.getString("token", "");
        if (url.isEmpty()) { call.reject("URL 为空"); return; }
        if (token.isEmpty()) { call.reject("token 为空"); return; }
        DutyWatchService.start(getContext(), url, token);
        call.resolve();
    }

    /** 收工。 */
    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves even when no service was running.
        DutyWatchService.stop(getContext());
        call.resolve();
    }
}
