/*
 * Connects WeChat login to the web layer. login registers the app with the WeChat SDK, parks its
 * call in sPending and sends a SendAuth request. The result is expected later through the static
 * notifyWechatLogin, which answers that parked call. sPending and TIMEOUT_TASK are shared static
 * state guarded by LOCK: whichever path takes the call off sPending (the callback, the timeout or
 * a failed send) cancels the timer and clears keep-alive. isInstalled reports whether WeChat is
 * present, and signature reports digests of the package's signing certificate.
 */
package com.jalberia.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;

/**
 * WeChat one-tap login for the Capacitor WebView shell.
 * The web side sends the user to WeChat authorization; WeChat returns with a code that
 * this plugin passes back to JavaScript.
 */
@CapacitorPlugin(name = "WxLogin")
public class WxLoginPlugin extends Plugin {

    /**
     * These are the error codes passed as reject's second argument, so the web side can tell a
     * missing app, a cancel and other failures apart.
     */
    static final String ERR_NOT_INSTALLED = "NOT_INSTALLED";
    static final String ERR_CANCELLED = "CANCELLED";
    static final String ERR_FAILED = "FAILED";
    static final String APP_ID_MISSING = "WECHAT_APP_ID_MISSING";

    private static final String SCOPE = "snsapi_userinfo";
    private static final String STATE = "mmf_app_login";
    /**
     * 10 * 60 * 1000 = 600000 ms before a pending login is rejected.
     */
    private static final long TIMEOUT_MS = 10 * 60 * 1000L;
    private static final String TAG = "MMFWxLogin";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();

    /**
     * At most one login waits at a time, and this field is read and written only under LOCK.
     */
    private static PluginCall sPending;
    public static volatile IWXAPI sApi;
    /**
     * This is one shared instance, so removeCallbacks(TIMEOUT_TASK) cancels exactly the timer
     * posted earlier.
     */
    private static final Runnable TIMEOUT_TASK = new Runnable() {
        @Override public void run() { failPendingTimeout(); }
    };

    public static String appId() {
        return "YOUR_WECHAT_APP_ID".trim();
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        // The value stays false on any SDK failure, so the call resolves instead of rejecting.
        boolean installed = false;
        try {
            // The third argument is false here, unlike in login, and the instance is only queried,
            // not registered.
            IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId(), false);
            installed = api != null && api.isWXAppInstalled();
        } catch (Throwable t) {
            Log.w(TAG, "isWXAppInstalled 查询失败: " + t);
        }
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    @PluginMethod
    public void login(PluginCall call) {
        final String appId = appId();
        // An empty id after trim rejects at once, before any SDK or pending state is touched.
        if (appId.isEmpty()) {
            call.reject(APP_ID_MISSING + "：这个包没有注入微信开放平台「移动应用」AppID（构建配置缺 mmfWechatAppIdApp，见 app/android/gradle.properties） —— 重新出一个正式包才可能好，用户重试无用",
                    ERR_FAILED);
            return;
        }

        final IWXAPI api;
        try {
            api = WXAPIFactory.createWXAPI(getContext(), appId, true);
            api.registerApp(appId);
        } catch (Throwable t) {
            call.reject("微信 SDK 初始化失败：" + t.getClass().getSimpleName(), ERR_FAILED);
            return;
        }
        // sApi is set before the install check, so it holds this instance even if the login is
        // then rejected.
        sApi = api;

        boolean installed = false;
        try { installed = api.isWXAppInstalled(); } catch (Throwable ignored) { }
        if (!installed) {
            call.reject("这台手机没装微信，用不了微信一键登录", ERR_NOT_INSTALLED);
            return;
        }

        final PluginCall toFail;
        // Swap in the new call and restart the timeout under the lock. Keep-alive lets the call be
        // resolved later, from notifyWechatLogin or the timeout. Whoever takes it off sPending
        // clears keep-alive, so the bridge releases the call once it is answered.
        synchronized (LOCK) {
            // Any older pending call is rejected after the lock is released, which keeps bridge
            // calls out of the synchronized block.
            toFail = sPending;
            sPending = call;
            call.setKeepAlive(true);
            // Removing and then posting restarts the full window for the new call instead of
            // keeping the old deadline.
            MAIN.removeCallbacks(TIMEOUT_TASK);
            MAIN.postDelayed(TIMEOUT_TASK, TIMEOUT_MS);
        }
        if (toFail != null) {
            toFail.setKeepAlive(false);
            toFail.reject("已被新的一次微信登录取代（上一次的结果还没回来）", ERR_FAILED);
        }

        boolean sent = false;
        try {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = SCOPE;
            req.state = STATE;
            sent = api.sendReq(req);
        } catch (Throwable t) {
            Log.w(TAG, "sendReq 抛异常: " + t);
        }
        if (!sent) {
            // This clears sPending only if it is still this exact call, so a newer login's call is
            // left alone.
            clearPending(call);
            call.reject("微信没有接受这次授权请求（AppID/包名/签名未在微信开放平台登记，或微信版本过低）",
                    ERR_FAILED);
        }
    }

    @PluginMethod
    public void signature(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            Signature[] sigs;
            String scheme;
            PackageInfo pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi == null ? null : pi.signingInfo;
                if (si == null) throw new IllegalStateException("signingInfo 为空");
                // With several signers the current APK signers are used; otherwise the certificate
                // history is used. In both cases sigs[0] below is hashed.
                sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                scheme = "APK 签名（v2/v3，GET_SIGNING_CERTIFICATES）";
            } else {
                pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi == null ? null : pi.signatures;
                scheme = "JAR 签名（v1，GET_SIGNATURES）";
            }
            if (sigs == null || sigs.length == 0) {
                throw new IllegalStateException("包管理器说这个包没有签名证书");
            }

            // All three digests are computed over the DER bytes of this one certificate.
            byte[] der = sigs[0].toByteArray();
            String md5 = digestHex(der, "MD5");
            ret.put("ok", true);
            ret.put("packageName", pkg);
            ret.put("versionName", pi.versionName == null ? "" : pi.versionName);
            ret.put("scheme", scheme);
            ret.put("signerCount", sigs.length);
            ret.put("md5", md5);
            ret.put("sha1", digestHex(der, "SHA-1"));
            ret.put("sha256", digestHex(der, "SHA-256"));
            // For example, hex "a1b2c3" becomes "a1:b2:c3".
            ret.put("md5Colon", colonize(md5));
        } catch (Throwable t) {
            Log.w(TAG, "读取安装包签名失败: " + t);
            ret.put("ok", false);
            ret.put("reason", "读不到这个安装包的签名：" + t.getClass().getSimpleName());
        }
        call.resolve(ret);
    }

    private static String digestHex(byte[] data, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] bytes = digest.digest(data);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns byte -1 into 255, so toHexString gives "ff" rather than "ffffffff".
            int unsigned = b & 0xff;
            // Byte 0x0a alone gives "a"; the leading '0' makes every byte take exactly two
            // characters.
            if (unsigned < 0x10) out.append('0');
            out.append(Integer.toHexString(unsigned));
        }
        return out.toString();
    }

    private static String colonize(String hex) {
        if (hex == null || hex.isEmpty()) return "";
        StringBuilder out = new StringBuilder(hex.length() + hex.length() / 2);
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) out.append(':');
            // Math.min stops an odd-length input from reading past its end, so the last group has
            // one character.
            out.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return out.toString();
    }

    public static void notifyWechatLogin(String code, int errCode, String errStr, String state) {
        // takePending runs first, so a second callback for the same login finds nothing and only
        // logs.
        final PluginCall call = takePending();
        if (call == null) {
            Log.w(TAG, "微信登录回调到达，但没有在等待的 login()：errCode=" + errCode
                    + " 有code=" + (code != null && !code.isEmpty()) + " state=" + state);
            return;
        }
        // Success needs errCode 0 and a non-empty code; errCode 0 without a code falls through to
        // the generic failure.
        if (errCode == 0 && code != null && !code.isEmpty()) {
            JSObject ret = new JSObject();
            ret.put("code", code);
            call.resolve(ret);
            return;
        }
        // -2: user cancelled, -4: authorization denied
        if (errCode == -2 || errCode == -4) {
            call.reject("用户取消了微信授权（errCode=" + errCode + "）", ERR_CANCELLED);
            return;
        }
        // errStr is appended after a space only when it is non-empty; for example, errCode -5 with
        // "x" reads "errCode=-5 x".
        String detail = (errStr == null || errStr.isEmpty()) ? "" : " " + errStr;
        String hint = "";
        if (errCode == -6) {
            hint = "；errCode=-6 按微信官方文档是**签名验证失败**：微信开放平台上登记的「应用签名」与这个安装包的实际签名不一致，可在 App 里查看本机签名指纹去核对";
        }
        call.reject("微信授权失败（errCode=" + errCode + detail + hint + "）", ERR_FAILED);
    }

    /**
     * Clearing the field, cancelling the timer and dropping keep-alive happen in one locked step,
     * so the callback and the timeout cannot both receive the same call.
     */
    private static PluginCall takePending() {
        synchronized (LOCK) {
            PluginCall c = sPending;
            sPending = null;
            MAIN.removeCallbacks(TIMEOUT_TASK);
            if (c != null) c.setKeepAlive(false);
            return c;
        }
    }

    private static void clearPending(PluginCall c) {
        synchronized (LOCK) {
            if (sPending == c) {
                sPending = null;
                MAIN.removeCallbacks(TIMEOUT_TASK);
                c.setKeepAlive(false);
            }
        }
    }

    /**
     * This runs on the main looper once TIMEOUT_MS passes, and returns quietly if the callback
     * already took the call.
     */
    private static void failPendingTimeout() {
        final PluginCall call = takePending();
        if (call == null) return;
        call.reject("微信一直没把授权结果送回来（你可能在微信里划掉了；如果微信里提示「应用签名校验失败」，那是微信开放平台上登记的「应用签名」与这个安装包的实际签名不一致，在 App 里可以查看本机签名指纹去核对）",
                ERR_FAILED);
    }

    @Override
    public void load() { }
}
