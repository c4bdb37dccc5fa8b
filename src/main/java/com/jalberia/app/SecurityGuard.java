/*
 * Runs integrity checks for the app: the signing certificate's SHA-256 fingerprint against a
 * built-in value, an attached or awaited debugger, hooking libraries mapped into the process, and
 * root indicators. enforce combines them with &&, so later checks are skipped once one fails. On
 * failure it shows a toast, closes the task's activities and returns false. Every lookup error
 * counts as a failed check or as no artifact, and none of them throws to the caller.
 */
package com.jalberia.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SecurityGuard {
    // SHA-256 fingerprint of the official release signing certificate.
    private static final String EXPECTED_SIGNATURE_SHA256 = "85d48858c7f7614febc4728d6f772e8286fc6b62bdc4f1211a0a7d4e3bba99fb";

    private SecurityGuard() {}

    static boolean enforce(Activity activity) {
        // Short-circuit order: signature first, then debugger, hooks and root.
        boolean ok = signerMatches(activity) && !Debug.isDebuggerConnected() && !Debug.waitingForDebugger()
                && !hasHookArtifacts() && !hasRootArtifacts();
        if (!ok) {
            Toast.makeText(activity, "安全环境校验失败，请使用官方未修改客户端", Toast.LENGTH_LONG).show();
            // finishAffinity closes all activities in this task; the caller still receives false.
            activity.finishAffinity();
        }
        return ok;
    }

    private static boolean signerMatches(Activity activity) {
        // A SHA-256 hex fingerprint is 64 characters; any other length makes the check fail.
        if (EXPECTED_SIGNATURE_SHA256.length() != 64) return false;
        try {
            Signature[] signatures;
            // API 28+ reads signingInfo, older versions the deprecated signatures field; a null
            // result becomes an empty array, which never matches.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null
                        ? new Signature[0]
                        : info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                //noinspection deprecation
                signatures = info.signatures == null ? new Signature[0] : info.signatures;
            }
            return signaturesMatch(signatures, EXPECTED_SIGNATURE_SHA256);
        } catch (Exception ignored) {
            // Any package lookup or digest error is treated as a mismatch.
            return false;
        }
    }

    private static boolean signaturesMatch(Signature[] signatures, String expectedSha256) throws Exception {
        // digest() resets the MessageDigest after each call, so one instance serves every
        // signature; one match is enough.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            String fingerprint = hex(digest.digest(signature.toByteArray()));
            if (fingerprint.equals(expectedSha256)) return true;
        }
        return false;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff avoids sign extension, so byte -1 gives "ff", not "ffffffff"; output
        // is lowercase to match the constant.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    private static boolean hasRootArtifacts() {
        String tags = Build.TAGS;
        // A build tagged test-keys counts as rooted without checking files.
        if (tags != null && tags.contains("test-keys")) return true;
        String[] paths = {
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/adb/magisk",
                "/data/adb/ksu",
                "/system/app/Superuser.apk"
        };
        for (String path : paths) {
            // Any single listed path existing counts as root.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean hasHookArtifacts() {
        Set<String> terms = new HashSet<>();
        terms.add("frida");
        terms.add("xposed");
        terms.add("substrate");
        terms.add("lsposed");
        // Each line of this process's memory map is lowercased and searched for the terms; a read
        // error counts as no hooks.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lowerCase = line.toLowerCase(Locale.US);
                for (String term : terms) {
                    if (lowerCase.contains(term)) return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }
}
