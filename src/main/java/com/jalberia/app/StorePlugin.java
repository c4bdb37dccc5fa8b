package com.jalberia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Native store helpers for the web layer:
 *   - getInfo         -> platform, versionName/Code and flavor of this app
 *   - openAppSettings -> jump to this app's system app-details settings page
 *   - openStore       -> bring up the app's store page; tries the store apps first,
 *                        then any market:// handler, then falls back to the web page.
 */
@CapacitorPlugin(name = "Store")
public class StorePlugin extends Plugin {

    private static final String PKG_HUAWEI = "com.huawei.appmarket";
    private static final String PKG_HONOR = "com.hihonor.appmarket";
    private static final String PKG_XIAOMI = "com.xiaomi.market";
    private static final String PKG_OPPO = "com.oppo.market";
    private static final String PKG_OPPO_NEW = "com.heytap.market";
    private static final String PKG_VIVO = "com.bbk.appstore";
    private static final String PKG_TENCENT = "com.tencent.android.qqdownloader";

    private static final String WEB_FALLBACK = "https://app-site.example/";

    /** The store packages tried after the preferred ones. */
    private static final String[] KNOWN_STORES = {
            PKG_HUAWEI, PKG_HONOR, PKG_XIAOMI, PKG_OPPO, PKG_OPPO_NEW, PKG_VIVO, PKG_TENCENT,
    };

    /** Platform, version and flavor of this app. */
    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject ret = new JSObject();
        PackageInfo pi = packageInfo(getContext());
        ret.put("platform", "android");
        ret.put("versionName", pi == null ? "" : pi.versionName);
        // On API 28 and later the long version code is cast to int, which keeps only its low 32
        // bits. Older releases read the int field. A missing PackageInfo yields 0.
        ret.put("versionCode", pi == null ? 0
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? (int) pi.getLongVersionCode()
                        : pi.versionCode));
        ret.put("flavor", flavorOf(getContext().getPackageName()));
        call.resolve(ret);
    }

    /** Open this app's system app-details settings page. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("打不开系统设置页");
        }
    }

    /** Bring up this app's store page; fall back to the web page if none can.
     *  Returns which route succeeded as {via}. */
    @PluginMethod
    public void openStore(PluginCall call) {
        Context ctx = getContext();
        // Every route uses this same details URI, built from this app's own package name.
        Uri marketUri = Uri.parse("market://details?id=" + ctx.getPackageName());

        // 1) The preferred store apps first.
        for (String pkg : storeCandidates()) {
            if (startStore(ctx, marketUri, pkg)) {
                call.resolve(result(pkg));
                return;
            }
        }
        // 2) Then any app that handles market://.
        if (startStore(ctx, marketUri, null)) {
            call.resolve(result("default"));
            return;
        }
        // 3) Fall back to the web page.
        try {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_FALLBACK));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Reaching the reject below means not even a browser could take the web URL.
            ctx.startActivity(web);
            call.resolve(result("web"));
        } catch (Exception e) {
            call.reject("没能打开应用商店，请到手机自带的应用商店里搜索「示例应用」");
        }
    }

    private static JSObject result(String via) {
        JSObject r = new JSObject();
        r.put("via", via);
        return r;
    }

    /**
     * Try to open a market:// detail page. {@code targetPkg} pins the store app;
     * null lets Android pick any handler.
     * Returns true if the activity was started.
     */
    private static boolean startStore(Context ctx, Uri marketUri, String targetPkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            if (targetPkg != null) intent.setPackage(targetPkg);
            // Required because the context may not be an Activity. Starting an activity from a
            // non-Activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Order the stores to try: the installer first (if known), then the stores matching
     * this phone's manufacturer/brand, then the remaining known stores.
     */
    private List<String> storeCandidates() {
        List<String> list = new ArrayList<>();
        String installer = installerPackage(getContext());
        // The installing store comes first, so users return to the store they installed from.
        if (installer != null) list.add(installer);

        // Null-safe join of manufacturer and brand, so a keyword in either one matches. Locale.US
        // keeps lowercasing independent of the device language.
        String brand = ((Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " "
                + (Build.BRAND == null ? "" : Build.BRAND)).toLowerCase(Locale.US);
        // Branch order matters: a string containing both "huawei" and "honor" takes the Huawei
        // branch only.
        if (brand.contains("huawei")) {
            list.add(PKG_HUAWEI);
        } else if (brand.contains("honor")) {
            list.add(PKG_HONOR);
            list.add(PKG_HUAWEI);
        } else if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            list.add(PKG_XIAOMI);
        } else if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            list.add(PKG_OPPO_NEW);
            list.add(PKG_OPPO);
        } else if (brand.contains("vivo") || brand.contains("iqoo")) {
            list.add(PKG_VIVO);
        }
        // Stores already in the list keep their earlier position. Only missing known stores are
        // appended.
        for (String p : KNOWN_STORES) {
            if (!list.contains(p)) list.add(p);
        }
        return list;
    }

    /** The package that installed us, or null if unknown, ourselves or a system package installer. */
    private static String installerPackage(Context ctx) {
        String self = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        try {
            String installer = null;
            // API 30 and later use InstallSourceInfo. When it has no installing package, the
            // initiating package is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(self);
                if (info != null) {
                    installer = info.getInstallingPackageName();
                    if (installer == null || installer.isEmpty()) {
                        installer = info.getInitiatingPackageName();
                    }
                }
            } else {
                installer = pm.getInstallerPackageName(self);
            }
            if (installer == null || installer.isEmpty()) return null;
            // The system package installer isn't a store page to bring up.
            if (self.equals(installer)) return null;
            // Substring checks cover the various system package-installer package names. Those are
            // not stores with a details page.
            if (installer.contains("packageinstaller")
                    || installer.contains("package.installer")) return null;
            return installer;
        } catch (Exception e) {
            // Any lookup failure, such as the package not being found, is treated as an unknown
            // installer.
            return null;
        }
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** packageName suffix -> flavor. */
    private static String flavorOf(String pkg) {
        // For example, a package name ending in ".app3" gives "mf3", and anything without a listed
        // suffix gives "mf1".
        if (pkg.endsWith(".app2")) return "mf2";
        if (pkg.endsWith(".app3")) return "mf3";
        return "mf1"; // no suffix: default flavor
    }
}
