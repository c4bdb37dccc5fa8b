/*
 * Exposes two payment entry points to the web layer as the Capacitor plugin "Pay". Alipay is
 * reached by reflection on a worker thread, and its result map is posted back to the main looper
 * before the call is resolved or rejected. WeChat Pay registers an IWXAPI for the given app id,
 * stores it in the static fields, and sends a PayReq. Resolving that call only means the request
 * was handed to WeChat. The payment outcome arrives later through notifyWechatResult, which emits
 * the "wechatPayResult" event on the most recently loaded plugin instance.
 */
package com.jalberia.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 原生支付：微信 APP 支付 + 支付宝 APP 支付。
 *
 * <p>支付宝 SDK 通过反射调用；未集成 aar 时 alipayPay 回退提示"未集成"，微信仍正常。</p>
 *
 * <p>微信支付结果通过 {@code notifyListeners("wechatPayResult")} 通知 H5，
 * 携带 errCode / errStr。</p>
 */
@CapacitorPlugin(name = "Pay")
public class PayPlugin extends Plugin {

    /**
     * Public static so other classes can reach the API registered by the last wechatPay call;
     * volatile so writes made on the plugin thread are seen by other threads.
     */
    public static volatile IWXAPI sWxApi;
    public static volatile String sWxAppId = "";

    // 静态持有最近 load() 的插件实例，供 notifyWechatResult 使用
    private static PayPlugin instance;

    /**
     * load records this instance; until it runs, notifyWechatResult has no target.
     */
    @Override
    public void load() {
        instance = this;
    }

    /** 把微信支付结果通知给 H5 */
    public static void notifyWechatResult(int errCode, String errStr) {
        // Results that arrive before any load are dropped without an event.
        if (instance == null) return;
        JSObject obj = new JSObject();
        obj.put("errCode", errCode);
        // A null errStr is sent as "" so listeners always receive a string.
        obj.put("errStr", errStr == null ? "" : errStr);
        instance.notifyListeners("wechatPayResult", obj);
    }

    @PluginMethod
    public void alipayPay(PluginCall call) {
        // A missing or empty order string is rejected before any thread is started.
        String orderStr = call.getString("orderStr", "");
        if (orderStr.isEmpty()) {
            call.reject("缺少支付宝订单串");
            return;
        }

        // Activity 先在主线程取好，再交给子线程
        Activity act = getActivity();
        // The SDK pay call runs on a new thread so the main thread is not blocked; each outcome is
        // posted back to the main looper before the call settles.
        new Thread(() -> {
            try {
                Map<?, ?> result = invokeAlipayPay(act, orderStr);

                // String.valueOf turns a missing key into the text "null" rather than failing.
                final String resultStatus = String.valueOf(result.get("resultStatus"));
                final String memo = String.valueOf(result.get("memo"));
                new Handler(Looper.getMainLooper()).post(() -> {
                    JSObject ret = new JSObject();
                    ret.put("resultStatus", resultStatus);
                    ret.put("memo", memo);
                    ret.put("result", String.valueOf(result.get("result")));
                    call.resolve(ret);
                });
            } catch (ClassNotFoundException e) {
                // Class.forName throws ClassNotFoundException when the SDK is absent; this catch
                // must stay before the generic one to keep its distinct message.
                new Handler(Looper.getMainLooper()).post(() ->
                    call.reject("支付宝 SDK 未集成: 请按 android/app/libs/README.md 放入官方 aar 后重新打包"));
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() ->
                    call.reject("支付宝支付异常: " + e.getMessage()));
            }
        }).start();
    }

    /**
     * 反射调用支付宝 PayTask.payV2，aar 未集成时抛 ClassNotFoundException。
     * 优先用 Activity 入参的构造 / payV2，没有时回退到无 Activity 的版本。
     */
    private Map<?, ?> invokeAlipayPay(Activity act, String orderStr) throws Exception {
        // Throws ClassNotFoundException when the SDK class cannot be loaded.
        Class<?> payTaskCls = Class.forName("com.alipay.sdk.app.PayTask");
        Object payTask;
        try {
            // Prefers the constructor taking an Activity and falls back to the no-argument one
            // when it does not exist.
            payTask = payTaskCls.getConstructor(Activity.class).newInstance(act);
        } catch (NoSuchMethodException noCtor) {
            payTask = payTaskCls.getDeclaredConstructor().newInstance();
        }
        Object result;
        try {
            // Tries payV2(Activity, String, boolean) first, then payV2(String, boolean); both pass
            // true as the boolean flag.
            result = payTaskCls.getMethod("payV2", Activity.class, String.class, boolean.class)
                    .invoke(payTask, act, orderStr, true);
        } catch (NoSuchMethodException noActParam) {
            result = payTaskCls.getMethod("payV2", String.class, boolean.class)
                    .invoke(payTask, orderStr, true);
        }
        // The cast assumes payV2 returns a Map; anything else throws and is reported as a payment
        // error.
        return (Map<?, ?>) result;
    }

    @PluginMethod
    public void wechatPay(PluginCall call) {
        String appId = call.getString("appId", "");
        if (appId.isEmpty()) {
            call.reject("缺少微信 AppID(需先签约微信开放平台移动应用)");
            return;
        }

        // The API is created and registered, and the static fields are overwritten, on every call,
        // even when the install check below then rejects.
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
        api.registerApp(appId);
        sWxApi = api;
        sWxAppId = appId;

        if (!api.isWXAppInstalled()) {
            call.reject("未安装微信，请先安装微信");
            return;
        }

        try {
            PayReq req = new PayReq();
            req.appId = appId;
            // Missing request fields default to "" and are sent as such.
            req.partnerId = call.getString("partnerId", "");
            req.prepayId = call.getString("prepayId", "");
            req.packageValue = call.getString("package", "");
            req.nonceStr = call.getString("nonceStr", "");
            req.timeStamp = call.getString("timeStamp", "");
            req.sign = call.getString("sign", "");
            // sendReq returning true only means WeChat was launched with the request; the paid or
            // cancelled result comes later via notifyWechatResult.
            boolean ok = api.sendReq(req);
            if (ok) {
                call.resolve(new JSObject());
            } else {
                call.reject("微信支付拉起失败");
            }
        } catch (Exception e) {
            call.reject("微信支付异常: " + e.getMessage());
        }
    }
}
