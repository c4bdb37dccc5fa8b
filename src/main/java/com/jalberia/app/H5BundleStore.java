package com.jalberia.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地 H5 包——只读已经解包落盘的同步内容，为 WebView 构造本地资源响应。
 * <p>
 * 解析顺序：先看指针文件，指向的同步包存在且有 index.html → 以它为本地内容根；
 * 指针为空/同步包不可用 → 回退包内 {@code assets/public/}。
 * <p>
 * 线程：{@link #document}/{@link #resource} 可与 {@link #switchTo} 并发，
 * 故生效状态用 volatile，取字节时只读一次 activeDir。
 */
public final class H5BundleStore {

    /** HTML 响应的注入接缝：对 HTML 输入流做处理后返回新的流。 */
    public interface HtmlInjector {
        InputStream inject(InputStream html);
    }

    static final String TAG = "MMFH5";
    static final String ROOT_DIR = "h5";          // files/h5/
    static final String POINTER = "current";     // h5/current，明文整数
    static final String ASSET_ROOT = "public";   // assets/public/
    static final String INDEX = "index.html";
    static final String BAD_PREFIX = "bad-";      // 坏包标记文件

    /** 这些前缀的路径是数据面，绝不能被本地内容根接走。 */
    private static final String[] DATA_PREFIXES = { "api/", "uploads/" };

    private final Context appContext;
    private final HtmlInjector injector;

    /** 0 = 使用包内 assets。 */
    private volatile int activeVersion;
    /** 同步包目录 {@code files/h5/<N>/}；activeVersion==0 时为 null。 */
    private volatile File activeDir;

    private H5BundleStore(Context context, HtmlInjector injector, int version, File dir) {
        this.appContext = context.getApplicationContext();
        this.injector = injector;
        this.activeVersion = version;
        this.activeDir = dir;
    }

    /** 按指针打开当前生效的本地内容根；指向的包不可用时标记坏包并把指针复位为 0。 */
    public static H5BundleStore open(Context context, HtmlInjector injector) {
        int version = readPointer(context);
        File dir = null;
        if (version > 0) {
            dir = dir(context, version);
            if (!hasIndex(dir)) {
                Log.w(TAG, "[h5] 指针指向的包 v" + version + " 不可用（缺 index.html）→ 退回包内 assets");
                markBad(context, version);
                writePointer(context, 0);   // 指针反写 0，下次启动直接用 assets
                version = 0;
                dir = null;
            }
        }
        Log.i(TAG, "[h5] 本地内容根 = " + (version > 0 ? "同步包 v" + version + " (" + dir.getAbsolutePath() + ")" : "包内 assets/public"));
        return new H5BundleStore(context, injector, version, dir);
    }

    public boolean hasBundle() { return activeVersion > 0 && activeDir != null; }

    public int activeVersion() { return activeVersion; }

    /** 当前生效源的人类可读说明。 */
    public String describe() { return hasBundle() ? "bundle v" + activeVersion : "builtin assets/" + ASSET_ROOT; }

    /**
     * 切换生效根，成功才生效；目标包缺 index.html 时返回 false，保持原根。
     * 0 = 退回包内 assets。
     */
    public boolean switchTo(Context context, int version) {
        if (version <= 0) { activeVersion = 0; activeDir = null; return true; }
        File dir = dir(context, version);
        if (!hasIndex(dir)) return false;
        activeVersion = version; activeDir = dir;
        Log.w(TAG, "[h5] 生效根已回退到 v" + version);
        return true;
    }

    /** index.html 响应（经 HTML 注入）；取不到返回 null。 */
    public WebResourceResponse document() {
        InputStream in = openIndex();
        if (in == null) return null;
        return build(INDEX, in, true);
    }

    /** 本地内容根下的任意相对路径（脚本/样式/图片等），path 形如 "assets/index-xxx.js"。 */
    public WebResourceResponse resource(String path) {
        String rel = normalize(path);
        if (rel == null) return null;
        InputStream in = open(rel);
        if (in == null) return null;
        return build(rel, in, rel.endsWith(".html"));
    }

    /** 只探测不读内容，用完即关。 */
    public boolean exists(String path) {
        String rel = normalize(path);
        if (rel == null) return false;
        InputStream in = open(rel);
        if (in == null) return false;
        try { in.close(); } catch (IOException ignored) {}
        return true;
    }

    private InputStream openIndex() { return open(INDEX); }

    /**
     * 按相对路径取字节流：有同步包走同步包目录（拒绝越界路径），没有走 assets/public。
     * 数据面路径一律返回 null。
     */
    private InputStream open(String rel) {
        if (isDataPath(rel)) return null;   // 数据面绝不落到本地内容根 / assets
        File dir = activeDir;
        if (dir == null) {
            try { return appContext.getAssets().open(ASSET_ROOT + "/" + rel, AssetManager.ACCESS_STREAMING); }
            catch (IOException e) { return null; }
        }
        try {
            File file = new File(dir, rel);
            String prefix = dir.getCanonicalPath();
            String canon = file.getCanonicalPath();
            if (!canon.equals(prefix) && !canon.startsWith(prefix + File.separator)) {
                Log.w(TAG, "[h5] 拒绝越界路径: " + rel);
                return null;
            }
            if (!file.isFile()) return null;
            return new FileInputStream(file);
        } catch (Exception e) { return null; }
    }

    // ---------- 路径规范化（resource 和 exists 都用） ----------

    private static String normalize(String path) {
        if (path == null) return null;
        int q = path.indexOf('?'); if (q >= 0) path = path.substring(0, q);
        int h = path.indexOf('#'); if (h >= 0) path = path.substring(0, h);
        while (path.startsWith("/")) path = path.substring(1);
        if (path.isEmpty()) return INDEX;
        if (path.indexOf('\u0000') >= 0) return null;
        if (path.indexOf('\\') >= 0) return null;
        if (path.contains("..")) return null;          // 拒 .. 向上逃出
        if (path.startsWith(".")) return null;         // 拒绝以点开头的路径
        return path;
    }

    private static boolean isDataPath(String rel) {
        for (String p : DATA_PREFIXES) if (rel.startsWith(p)) return true;
        return false;
    }

    // ---------- 响应构造 ----------

    private WebResourceResponse build(String rel, InputStream raw, boolean isHtml) {
        try {
            InputStream body = isHtml && injector != null ? injector.inject(raw) : raw;
            Map<String, String> cc = new HashMap<>();
            cc.put("Cache-Control", "no-cache");
            String mime = mimeOf(rel);
            return new WebResourceResponse(mime, encodingOf(mime), 200, "OK", cc, body);
        } catch (Exception e) {
            Log.w(TAG, "[h5] 构造响应失败: " + rel + " " + e);
            try { raw.close(); } catch (Exception ignored) {}
            return null;
        }
    }

    /** 文本类 MIME 显式给 utf-8，二进制置 null。 */
    private static String encodingOf(String mime) {
        return (mime.startsWith("text/") || mime.equals("application/javascript")
                || mime.equals("application/json") || mime.equals("image/svg+xml")) ? "utf-8" : null;
    }

    private static String mimeOf(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.US) : "";
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "application/javascript";
            case "css": return "text/css";
            case "json": case "map": case "webmanifest": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "ico": return "image/x-icon";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "woff2": return "font/woff2";
            case "woff": return "font/woff";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "eot": return "application/vnd.ms-fontobject";
            case "pdf": return "application/pdf";
            case "txt": case "log": return "text/plain";
            case "xml": return "text/xml";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "wasm": return "application/wasm";
            default: return "application/octet-stream";
        }
    }

    // ---------- 指针 / 坏包标记 / 版本目录 ----------

    static File root(Context context) {
        return new File(context.getFilesDir(), ROOT_DIR);
    }

    static File dir(Context context, int version) {
        return new File(root(context), String.valueOf(version));
    }

    static boolean hasIndex(File dir) {
        try { File f = new File(dir, INDEX); return f.isFile() && f.length() > 0; }
        catch (Exception e) { return false; }
    }

    static int readPointer(Context context) {
        File ptr = new File(root(context), POINTER);
        try {
            if (!ptr.isFile()) return 0;
            byte[] buf = new byte[32];
            try (InputStream in = new FileInputStream(ptr)) {
                int n = in.read(buf);
                if (n <= 0) return 0;
                return Integer.parseInt(new String(buf, 0, n, "UTF-8").trim());
            }
        } catch (Exception e) {
            Log.w(TAG, "[h5] 指针文件不可读: " + e);
            return 0;
        }
    }

    /** 先写临时文件并 fsync，再 rename 覆盖指针。 */
    static boolean writePointer(Context context, int version) {
        File rootDir = root(context);
        if (!rootDir.isDirectory() && !rootDir.mkdirs()) return false;
        File tmp = new File(rootDir, POINTER + ".tmp");
        File target = new File(rootDir, POINTER);
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(String.valueOf(version).getBytes("UTF-8"));
                out.flush();
                out.getFD().sync();
            }
            if (!tmp.renameTo(target)) {
                if (!target.delete() || !tmp.renameTo(target)) return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "[h5] 写指针失败: " + e);
            tmp.delete();
            return false;
        }
    }

    static File badMarker(Context context, int version) {
        return new File(root(context), BAD_PREFIX + version);
    }

    /** 版本 0 = 内置 assets，永不视为坏包。 */
    static boolean isMarkedBad(Context context, int version) {
        return version > 0 && badMarker(context, version).isFile();
    }

    /** 写坏包标记文件；写不了只记日志。 */
    static void markBad(Context context, int version) {
        if (version <= 0) return;
        try {
            File rootDir = root(context);
            if (!rootDir.isDirectory() && !rootDir.mkdirs()) return;
            if (badMarker(context, version).createNewFile()) Log.w(TAG, "[h5] 已标记坏包: v" + version);
        } catch (Exception e) { Log.w(TAG, "[h5] 写坏包标记失败: " + e); }
    }

    // ---------- 清理 ----------

    private static final long H5_QUOTA_BYTES = 60L * 1024 * 1024; // h5/ 兜底软上限，超了裁上一版

    /**
     * 清理：保留生效版和上一版，删除临时文件(*.tmp)、下载目录(dl-*)、坏包目录及其余版本目录；
     * 清理后仍超软上限时再删上一版。
     */
    static void prune(Context context, int activeVersion) {
        File rootDir = root(context);
        File[] entries = rootDir.listFiles();
        if (entries == null) return;

        List<Integer> keep = new ArrayList<>();
        if (activeVersion > 0) keep.add(activeVersion);
        int prev = previousVersion(context, activeVersion);
        if (prev > 0) keep.add(prev);

        for (File e : entries) {
            String name = e.getName();
            if (name.endsWith(".tmp") || name.startsWith("dl-")) { deleteRecursive(e); continue; }   // 临时残片与下载目录
            Integer ver = versionOfDir(e);
            if (ver != null) {
                if (ver != activeVersion && isMarkedBad(context, ver)) deleteRecursive(e);
                else if (!keep.contains(ver)) deleteRecursive(e);
            }
        }
        long size = dirSize(rootDir);
        if (size > H5_QUOTA_BYTES && prev > 0) {
            Log.w(TAG, "[h5] h5/ 占用 " + size + " 字节超过上限，删除上一版 v" + prev);
            deleteRecursive(dir(context, prev));
            size = dirSize(rootDir);
        }
        Log.i(TAG, "[h5] 清理完成：h5/ 占用 " + size + " 字节，保留 " + keep);
    }

    /** 上一版：版本号比 version 小且最大的、未标坏且有 index.html 的版本；没有则 0。 */
    static int previousVersion(Context context, int version) {
        int prev = 0;
        File[] entries = root(context).listFiles();
        if (entries == null) return 0;
        for (File e : entries) {
            Integer ver = versionOfDir(e);
            if (ver != null && ver > 0 && ver < version && ver > prev && !isMarkedBad(context, ver) && hasIndex(e)) prev = ver;
        }
        return prev;
    }

    static Integer versionOfDir(File f) {
        if (f == null || !f.isDirectory()) return null;
        try { int v = Integer.parseInt(f.getName()); return v > 0 ? v : null; } catch (Exception e) { return null; }
    }

    static long dirSize(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long sum = 0; File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) sum += dirSize(k);
        return sum;
    }

    static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteRecursive(k); }
        if (!f.delete()) Log.w(TAG, "[h5] 删不掉: " + f.getAbsolutePath());
    }

}
