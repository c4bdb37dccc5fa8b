/*
 * Returns the JPush registration id as { value }, calling App.ensurePushSdk first; a null id or
 * any exception yields "".
 */
package com.jalberia.app;

import cn.jpush.android.api.JPushInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 推送桥（Android 端）。
 *
 * <p>暴露 JPush registrationId 给 H5；取之前先确保极光 SDK 已初始化。</p>
 */
@CapacitorPlugin(name = "Push")
public class PushPlugin extends Plugin {

    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        App.ensurePushSdk(getContext());
        String regId = "";
        try {
            regId = JPushInterface.getRegistrationID(getContext());
        } catch (Exception ignored) {}
        JSObject out = new JSObject();
        out.put("value", regId != null ? regId : "");
        call.resolve(out);
    }
}
