/*
 * Launches a WeChat mini program through the OpenSDK at the web layer's request. The app id comes
 * from the call, then from PayPlugin.sWxAppId (trimmed), then from the built-in default. Username,
 * path and type fall back to defaults. The call is rejected if WeChat is not installed; otherwise
 * the app is registered and the launch request sent. The call resolves with {ok:true} only when
 * sendReq accepts the request.
 */
package com.jalberia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 通过微信 OpenSDK 拉起小程序。
 */
@CapacitorPlugin(name = "MiniProgram")
public class MiniProgramPlugin extends Plugin {

    private static final String DEFAULT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String DEFAULT_MINIPROGRAM_USER_NAME = "YOUR_MINIPROGRAM_USER_NAME";
    private static final String DEFAULT_PATH = "pages/pool/list/list";

    @PluginMethod
    public void launch(PluginCall call) {
        // An app id passed in the call is used as given, while the shared id from PayPlugin is
        // trimmed first.
        String appId = call.getString("appId", "");
        if (appId == null || appId.isEmpty()) {
            appId = PayPlugin.sWxAppId != null ? PayPlugin.sWxAppId.trim() : "";
        }
        if (appId.isEmpty()) {
            appId = DEFAULT_APP_ID;
        }
        if (appId == null || appId.isEmpty()) {
            call.reject("这个包没有注入微信 AppID（构建配置缺 mmfWechatAppIdApp），拉不起小程序");
            return;
        }

        // Defaults apply only when the key is absent from the call.
        String userName = call.getString("userName", DEFAULT_MINIPROGRAM_USER_NAME);
        String path = call.getString("path", DEFAULT_PATH);
        // miniprogramType: 0=正式版 1=测试版 2=体验版；默认 0
        Integer type = call.getInt("type", 0);

        try {
            // The API object is bound to the app id resolved above.
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId);
            if (!api.isWXAppInstalled()) {
                call.reject("这台手机没装微信，拉不起小程序");
                return;
            }
            // Registering the app id with WeChat comes before sendReq.
            api.registerApp(appId);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 小程序原始 id（gh_ 开头）
            req.path = path;
            // A null type falls back to 0.
            req.miniprogramType = type != null ? type : 0;

            // True only means WeChat accepted the request; this method does not wait for the mini
            // program to open.
            boolean sent = api.sendReq(req);
            JSObject ret = new JSObject();
            ret.put("ok", sent);
            if (sent) {
                call.resolve(ret);
            } else {
                // sendReq 返 false = 微信没接受这次跳转
                call.reject("微信没有接受这次跳转（小程序未发布或关联未生效）");
            }
        } catch (Throwable t) {
            // Throwable is caught so that SDK and linkage errors still reject, but only the
            // exception's class name is reported.
            call.reject("拉起小程序失败：" + t.getClass().getSimpleName());
        }
    }
}
