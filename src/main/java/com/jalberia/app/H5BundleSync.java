/*
 * Downloads a newer web bundle in the background and installs it for the next launch, or moves the
 * active version back. syncAsync lets only one sync thread run per process. sync reads the base
 * URL from the Capacitor config, asks "<base>latest" for a version number, and fetches, unpacks
 * and checks the zip only when that version is newer and not marked bad. The pointer is rewritten
 * only after index.html is found. Pruning in its finally always runs against whatever the pointer
 * holds at that moment. rollback marks a version bad and points at the version H5BundleStore
 * reports as previous.
 */
package com.jalberia.app;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.CapConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 本地 H5 包的同步与回退，按 {@link H5BundleStore} 的落盘布局写入。
 * <p>
 * 内容包来源是 capacitor.config.json 里 plugins.H5BundleSync.url：
 * {@code <url>latest} 返回 {"version":N}，{@code <url>N.zip} 是该版本的包（根目录有 index.html）。
 * 新包下载到 {@code dl-*}、解到 {@code h5/<N>/}，有 index.html 才写指针；下次启动由 {@link H5BundleStore#open} 生效。
 */
public final class H5BundleSync {

    private static final String TAG = H5BundleStore.TAG;
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private H5BundleSync() {}

    /** 在后台线程同步一次；已有一次在跑时直接返回。 */
    public static void syncAsync(Context context) {
        // The application context, so the thread never holds on to an Activity.
        final Context app = context.getApplicationContext();
        // A call made while another sync is running returns at once; it is not queued.
        if (!RUNNING.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                sync(app);
            } catch (Exception e) {
                Log.w(TAG, "[h5] 同步内容包失败: " + e);
            } finally {
                // Reset in finally, so a failed sync does not block later ones.
                RUNNING.set(false);
            }
        }, "h5-sync").start();
    }

    /** 同步一次，返回同步后指针指向的版本。失败的下载不生效，其残留由最后的清理删掉。 */
    static int sync(Context context) throws Exception {
        try {
            String base = CapConfig.loadDefault(context).getPluginConfiguration("H5BundleSync").getString("url", "");
            // With no URL configured nothing is fetched. Pruning still runs through the finally.
            if (base.isEmpty()) return H5BundleStore.readPointer(context);
            int active = H5BundleStore.readPointer(context);
            ByteArrayOutputStream latestJson = new ByteArrayOutputStream();
            fetch(base + "latest", latestJson);
            // getInt throws when "version" is missing or not a number, which aborts the sync.
            int latest = new JSONObject(latestJson.toString("UTF-8")).getInt("version");
            // With active version 5: a remote 4 or 5 is skipped, a remote 6 marked bad is skipped,
            // and a remote 7 is downloaded.
            if (latest <= active || H5BundleStore.isMarkedBad(context, latest)) {
                Log.i(TAG, "[h5] 内容包已是最新(v" + active + "，远端 v" + latest + ")");
                return active;
            }
            File root = H5BundleStore.root(context);
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建 " + root);
            File zip = new File(root, "dl-" + latest + ".zip");
            try (OutputStream out = new FileOutputStream(zip)) {
                fetch(base + latest + ".zip", out);
            }
            File dir = H5BundleStore.dir(context, latest);
            // The target directory is emptied first, so files from an earlier attempt at the same
            // version cannot mix with the new ones.
            H5BundleStore.deleteRecursive(dir);
            unzip(zip, dir);
            // Throwing here leaves the pointer on the old version. The half-installed directory
            // and the zip are left for the prune in finally.
            if (!H5BundleStore.hasIndex(dir)) throw new IOException("内容包 v" + latest + " 缺 index.html");
            if (!H5BundleStore.writePointer(context, latest)) throw new IOException("写指针失败");
            Log.i(TAG, "[h5] 内容包 v" + latest + " 已就绪，下次启动生效");
            return latest;
        } finally {
            // The pointer is read again here, so pruning uses the new version after success and
            // the old one after any failure.
            H5BundleStore.prune(context, H5BundleStore.readPointer(context));
        }
    }

    /** 标记 cur 为坏包，指针退到上一个可用版本（没有则 0 = 包内 assets），返回该版本。 */
    public static int rollback(Context context, int cur) {
        H5BundleStore.markBad(context, cur);
        int prev = H5BundleStore.previousVersion(context, cur);
        H5BundleStore.writePointer(context, prev);
        return prev;
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        // Connect and read timeouts are separate: 15 s to connect, 60 s per read, since zips take
        // longer than the small JSON reply.
        conn.setReadTimeout(60000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + url);
            try (InputStream in = conn.getInputStream()) {
                copy(in, out);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** 解到 dir；任何一项落在 dir 之外就整包拒绝。 */
    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator stops a sibling from passing the check. With dir ".../h5/7", an
        // entry resolving to ".../h5/70/x" does not start with ".../h5/7/".
        String prefix = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File f = new File(dir, e.getName());
                // Canonical paths resolve "..", so an entry such as "../../x" lands outside and
                // aborts the whole unzip. Files already written stay behind until the prune.
                if (!f.getCanonicalPath().startsWith(prefix)) throw new IOException("拒绝越界条目: " + e.getName());
                if (e.isDirectory()) { f.mkdirs(); continue; }
                // Parent directories are created here because a zip may list files without
                // separate directory entries.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    // ZipInputStream reads end at the end of the current entry, and only the
                    // output is closed here, so the loop continues with the next entry.
                    copy(in, out);
                }
            }
        }
    }

    /**
     * Copies until read reports end of stream, using a 64 KB buffer. The caller owns and closes
     * both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }
}
