/*
 * Records microphone audio into a new m4a file in the app cache, driven by a Capacitor plugin's
 * start and stop calls. start checks the microphone permission and either records at once or asks
 * first; in the second case continueStart resumes after the prompt. Both routes end in
 * beginRecording, which fills the recorder, file handle, file and start time only after recording
 * has really begun. stop reads those fields, stops and releases the recorder, and returns the path
 * with the elapsed milliseconds. A non-null recorder is the only marker of a recording in
 * progress.
 */
package com.jalberia.app;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 原生录音：start 录到 app 缓存目录(AAC/m4a)，stop 返回 {path, duration(毫秒)}。
 */
@CapacitorPlugin(
    name = "AudioRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class AudioRecorderPlugin extends Plugin {

    private static final String TAG = "MMFRec";

    // Non-null only between a successful beginRecording and the next release. start and stop both
    // test it to decide whether a recording is running.
    private MediaRecorder recorder;
    // Stays open for the whole recording because the recorder writes through this handle's file
    // descriptor. release closes it.
    private RandomAccessFile output;
    private File file;
    // Taken from elapsedRealtime, which keeps counting across wall-clock changes, so the duration
    // cannot go negative when the user changes the time.
    private long startedAt;

    @PluginMethod
    public void start(PluginCall call) {
        if (recorder != null) { call.reject("正在录音中"); return; }
        // 未授权先请求授权,录音动作放在授权回调里
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The call is handed to the request, so continueStart receives the same call and is
            // the one that answers it.
            requestPermissionForAlias("microphone", call, "continueStart");
        } else {
            beginRecording(call);
        }
    }

    @PermissionCallback
    private void continueStart(PluginCall call) {
        // Checked again because the user may have refused the prompt.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("未获得录音权限");
            return;
        }
        beginRecording(call);
    }

    private void beginRecording(PluginCall call) {
        File f = new File(getContext().getCacheDir(), "rec_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(getContext()) : new MediaRecorder();
        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(f, "rw");
            // MediaRecorder accepts these setters only in this order (source, format, encoder,
            // output, prepare, start). Moving one of them makes the recorder throw an
            // illegal-state error.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(out.getFD());
            r.prepare();
            r.start();
        } catch (Exception e) {
            Log.w(TAG, "start fail: " + e);
            // On any failure the half-built recorder, the handle and the file are discarded and
            // the fields are left untouched. A later start is therefore not blocked by a recorder
            // that never ran.
            r.release();
            closeQuietly(out);
            f.delete();
            call.reject("录音启动失败:" + e.getMessage());
            return;
        }
        recorder = r;
        output = out;
        file = f;
        startedAt = SystemClock.elapsedRealtime();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (recorder == null) { call.reject("没有在录音"); return; }
        // The file is copied out because release clears the field before the path is returned.
        File f = file;
        // Measured before stopping. For example, start at 10000 ms and stop at 12500 ms returns a
        // duration of 2500.
        long duration = SystemClock.elapsedRealtime() - startedAt;
        try {
            recorder.stop();
        } catch (Exception e) {
            // stop 在还没录到数据时抛异常,这段录音不可用
            Log.w(TAG, "stop fail: " + e);
            release();
            f.delete();
            call.reject("录音失败(时间太短?)");
            return;
        }
        release();
        JSObject ret = new JSObject();
        ret.put("path", f.getAbsolutePath());
        ret.put("duration", duration);
        call.resolve(ret);
    }

    // Called both after stop and on destroy. With nothing recording, each step is skipped or
    // closes a null handle, so calling it twice is harmless.
    private void release() {
        if (recorder != null) {
            try { recorder.release(); } catch (Exception ignore) { }
        }
        closeQuietly(output);
        recorder = null;
        output = null;
        file = null;
    }

    private static void closeQuietly(RandomAccessFile f) {
        try { if (f != null) f.close(); } catch (Exception ignore) { }
    }

    @Override
    public void handleOnDestroy() {
        // Destroying the plugin during a recording releases the recorder and the handle, but the
        // partial file stays in the cache.
        release();
        super.handleOnDestroy();
    }
}
