/*
 * Opens a PDF URL in another app through the Capacitor plugin "PdfViewer". The file is downloaded
 * on a worker thread into a "pdf" folder in the app cache, with timeouts, an optional Bearer token
 * and a size cap. The file is then opened on the UI thread with an ACTION_VIEW intent for
 * application/pdf. Every path ends in exactly one resolve or reject: download errors, viewer
 * errors and a missing viewer app each reject with their own message.
 */
package com.jalberia.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * PDF 查看桥：把 PDF 下载到 app 私有缓存(getCacheDir)，
 * 用 FileProvider content:// 授权后唤起系统可打开 PDF 的应用。
 *
 * <p>鉴权：token 非空时带 Authorization Bearer token 下载。</p>
 *
 * <p>未安装任何 PDF 查看器时 startActivity 抛异常，走 reject 提示用户。</p>
 */
@CapacitorPlugin(name = "PdfViewer")
public class PdfViewerPlugin extends Plugin {

    /**
     * Log tag for download and viewer warnings.
     */
    private static final String TAG = "MMFPdf";

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        // A missing token becomes "", which leaves out the Authorization header.
        String token = call.getString("token", "");
        if (url.isEmpty()) { call.reject("URL 为空"); return; }

        // 子线程下载,主线程唤起系统查看器
        new Thread(() -> {
            try {
                File f = download(url, token);
                getActivity().runOnUiThread(() -> {
                    try { openWithSystemViewer(f, call); }
                    catch (Exception viewErr) {
                        Log.w(TAG, "open viewer fail: " + viewErr);
                        call.reject("无法打开 PDF 查看器:" + viewErr.getMessage());
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "download fail: " + e);
                getActivity().runOnUiThread(() -> call.reject("PDF 下载失败:" + e.getMessage()));
            }
        }).start();
    }

    /**
     * 下载 PDF 到 getCacheDir/pdf/ (上限 50MB)。
     */
    private File download(String url, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect waits up to 15 s and each read up to 60 s; a timeout throws and becomes a
        // download failure.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "jalberia-app");
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        int code = conn.getResponseCode();
        // Only 200 and 206 are accepted; any other status throws, e.g. "HTTP 404".
        if (code != HttpURLConnection.HTTP_OK && code != 206) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }

        File dir = new File(getContext().getCacheDir(), "pdf");
        // mkdirs is tried only when the folder is missing; a failed create disconnects before
        // throwing.
        if (!dir.exists() && !dir.mkdirs()) {
            conn.disconnect();
            throw new Exception("无法创建缓存目录");
        }
        // A millisecond timestamp in the name gives each download its own file.
        File out = new File(dir, "contract_" + System.currentTimeMillis() + ".pdf");

        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            int n; long total = 0;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                total += n;
                // The cap is 50 × 1024 × 1024 = 52,428,800 bytes, checked after each chunk, so the
                // copy stops at the first chunk past the limit.
                if (total > 50L * 1024 * 1024) {
                    throw new Exception("PDF 超过 50MB");
                }
            }
        } finally {
            // The connection is closed whether the copy finishes or throws.
            conn.disconnect();
        }
        return out;
    }

    /**
     * 唤起系统 PDF 查看器:
     *   1. content:// Uri(FileProvider)，失败时回退 file:// Uri
     *   2. Intent.ACTION_VIEW + type=application/pdf
     *   3. 系统无 PDF 应用 → reject 提示
     */
    private void openWithSystemViewer(File pdf, PluginCall call) throws Exception {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", pdf);
        } catch (Exception e) {
            uri = Uri.fromFile(pdf);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no app handling application/pdf, startActivity throws and the call is rejected
            // instead.
            getContext().startActivity(intent);
            call.resolve(new JSObject().put("opened", true));
        } catch (Exception e) {
            Log.w(TAG, "no pdf viewer: " + e);
            call.reject("未找到可打开 PDF 的应用,请安装 WPS 或 PDF 阅读器");
        }
    }
}
