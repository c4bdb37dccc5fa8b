/*
 * Payment-result variant of WXEntryActivity. It keeps the inherited intent handling and immediate
 * finish, but takes its API object from PayPlugin and forwards only payment responses, with their
 * error code and text, to PayPlugin.
 */
package com.jalberia.app.wxapi;

import com.jalberia.app.PayPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果的回调入口（类名与包名由微信 OpenSDK 规定）：把结果交给 PayPlugin，随即关闭。
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    protected IWXAPI api() {
        IWXAPI api = PayPlugin.sWxApi;
        if (api != null) return api;
        api = WXAPIFactory.createWXAPI(this, PayPlugin.sWxAppId, true);
        api.registerApp(PayPlugin.sWxAppId);
        return api;
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type is dropped.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayPlugin.notifyWechatResult(resp.errCode, resp.errStr);
        }
    }
}
