/*
 * Activity opened with a login result, which passes the Intent to IWXAPI.handleIntent and finishes
 * immediately from both onCreate and onNewIntent. handleIntent calls back onResp on this object,
 * and onResp forwards only SendAuth responses to WxLoginPlugin. api() reuses the plugin's
 * published instance, or builds and registers a fresh one when it is null. WXPayEntryActivity
 * reuses this flow by overriding api and onResp.
 */
package com.jalberia.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalberia.app.WxLoginPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录结果的回调入口（类名与包名由微信 OpenSDK 规定）：把结果交给 WxLoginPlugin，随即关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        try {
            api().handleIntent(intent, this);
        } catch (Exception e) {
            Log.w("MMFWx", "handleIntent 失败: " + e);
        }
        // finish runs even when handleIntent throws, so this screen never stays open.
        finish();
    }

    /** 插件发布的 API；进程重启后为 null，按插件的方式新建一个。 */
    protected IWXAPI api() {
        IWXAPI api = WxLoginPlugin.sApi;
        if (api != null) return api;
        api = WXAPIFactory.createWXAPI(this, WxLoginPlugin.appId(), true);
        api.registerApp(WxLoginPlugin.appId());
        return api;
    }

    @Override
    public void onReq(BaseReq req) { }

    @Override
    public void onResp(BaseResp resp) {
        // Response types other than login are ignored here.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            WxLoginPlugin.notifyWechatLogin(auth.code, auth.errCode, auth.errStr, auth.state);
        }
    }
}
