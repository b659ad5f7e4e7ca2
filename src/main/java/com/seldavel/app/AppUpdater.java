/*
 * Checks a server endpoint for the newest release and decides whether an update is optional or
 * required. It then sends the user to Google Play or downloads the APK and checks it for the
 * system installer. fetch builds an Info from the JSON reply and keeps a link only if it passes
 * scheme and host checks. state compares that Info with the running version code, and skipped and
 * skip keep a snooze for each version in shared preferences. download writes the file to the cache
 * and checks its SHA-256 before installIntent shares it through a FileProvider. fetch and download
 * both block on network I/O.
 */
package com.seldavel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdater {
    static final String PLAY_STORE = "com.android.vending";

    /**
     * Fields default to empty strings, so callers test isEmpty rather than null. An empty link or
     * checksum means the server value was missing or rejected.
     */
    static final class Info {
        String versionName = "";
        int versionCode;
        int minVersionCode;
        String downloadUrl = "";
        String playStoreUrl = "";
        String sha256 = "";
    }

    static Info fetch() {
        HttpURLConnection conn = null;
        try {
            // Uses five-second timeouts. A non-200 status, a missing "app" object or any exception
            // yields null, which state treats as "ok".
            conn = (HttpURLConnection) new URL(BuildConfig.OFFICE_LOOKUP + "/api/public/app").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            JSONObject data = new JSONObject(read(conn.getInputStream()));
            JSONObject app = data.optJSONObject("app");
            if (app == null) return null;

            Info info = new Info();
            // Only digits and dots survive, so "v1.2.3-beta" becomes "1.2.3". The name later goes
            // into the cached file name.
            info.versionName = app.optString("versionName", "").replaceAll("[^0-9.]", "");
            // Negative codes are clamped to 0, which state reads as no requirement.
            info.versionCode = Math.max(0, app.optInt("versionCode", 0));
            info.minVersionCode = Math.max(0, app.optInt("minVersionCode", 0));
            info.sha256 = app.optString("sha256", "").toLowerCase(Locale.ROOT);
            // After lowercasing, the checksum is kept only if it is exactly 64 hex digits.
            // Otherwise it is emptied and download refuses to run.
            if (!info.sha256.matches("[0-9a-f]{64}")) info.sha256 = "";

            Uri download = Uri.parse(app.optString("downloadUrl", ""));
            String expectedHost = Uri.parse(BuildConfig.OFFICE_LOOKUP).getHost();
            // The APK link is kept only over https and only when its host matches the lookup host,
            // ignoring case.
            if ("https".equals(download.getScheme())
                    && download.getHost() != null
                    && download.getHost().equalsIgnoreCase(expectedHost)) {
                info.downloadUrl = download.toString();
            }
            Uri play = Uri.parse(app.optString("playStoreUrl", ""));
            if ("https".equals(play.getScheme()) && "play.google.com".equalsIgnoreCase(play.getHost())) {
                info.playStoreUrl = play.toString();
            }
            return info;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static String state(Info info, int currentCode) {
        // With no usable link there is nothing to offer, so the result is "ok" whatever the codes
        // say. Example with current code 4: minVersionCode 5 gives "required", and versionCode 6
        // with minVersionCode 0 gives "update".
        if (info == null || (info.downloadUrl.isEmpty() && info.playStoreUrl.isEmpty())) return "ok";
        if (info.minVersionCode > 0 && currentCode < info.minVersionCode) return "required";
        if (info.versionCode > 0 && currentCode < info.versionCode) return "update";
        return "ok";
    }

    // prompt at most once per day per version
    private static final String PREFS = "updates";
    private static final long SKIP_MS = 24L * 3600 * 1000;

    /**
     * True only when the snoozed versionCode matches and under 24 hours have passed, so a newer
     * versionCode prompts again at once. The default of -1 never matches, because fetch clamps
     * codes to 0 or more.
     */
    static boolean skipped(Context context, Info info) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return p.getInt("skipCode", -1) == info.versionCode
                && System.currentTimeMillis() - p.getLong("skipAt", 0L) < SKIP_MS;
    }

    static void skip(Context context, Info info) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("skipCode", info.versionCode)
                .putLong("skipAt", System.currentTimeMillis())
                .apply();
    }

    // did Google Play install this app?
    static boolean installedFromPlay(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String source;
            // On Android 11 and later the initiating package from the install source info is used,
            // and older releases ask for the installer package. Any failure counts as not
            // installed from Play.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                source = pm.getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName();
            } else {
                source = pm.getInstallerPackageName(context.getPackageName());
            }
            return PLAY_STORE.equals(source);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The intent is pinned to the Play Store package, and playWebIntent provides a browser
     * alternative.
     */
    static Intent playIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()))
                .setPackage(PLAY_STORE);
    }

    // browser fallback to the Play listing
    static Intent playWebIntent(Context context, Info info) {
        String url = info.playStoreUrl.isEmpty()
                ? "https://play.google.com/store/apps/details?id=" + context.getPackageName()
                : info.playStoreUrl;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static boolean canInstall(Context context) {
        // Before Android 8.0 there is no per-app install permission, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    static Intent allowInstallIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName()));
    }

    // Downloads to the app cache and verifies SHA-256 before the system
    // installer ever sees the file.
    static File download(Context context, Info info) throws Exception {
        // Both the link and the checksum are required, so an unchecked file is never fetched.
        if (info.downloadUrl.isEmpty() || info.sha256.isEmpty()) throw new IOException("No download");
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        // Clears earlier downloads, so the cache holds at most the current APK.
        File[] old = dir.listFiles();
        if (old != null) for (File file : old) file.delete();
        File target = new File(dir, "ServiceApp-"
                + (info.versionName.isEmpty() ? "update" : info.versionName) + ".apk");

        HttpURLConnection conn = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // The running total is checked before each write, so no more than 50 MiB
                    // reaches the file.
                    if (total > 50L * 1024 * 1024) throw new IOException("Too large");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            StringBuilder sum = new StringBuilder();
            // Two lowercase hex digits per byte match the format that fetch normalised.
            for (byte b : digest.digest()) sum.append(String.format(Locale.ROOT, "%02x", b));
            if (!sum.toString().equals(info.sha256)) throw new IOException("Checksum");
            return target;
        } catch (Exception e) {
            // On any failure, including a checksum mismatch, the partial or bad file is deleted
            // before the exception is rethrown.
            target.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    static Intent installIntent(Context context, File file) {
        // The authority must match a provider declared as the package name plus ".fileprovider".
        // The read grant lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            // The size is checked before each write, so a body is rejected on the first read after
            // more than 1 MiB (1048576 bytes) has been stored.
            if (out.size() > 1024 * 1024) throw new IOException("Too large");
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    private AppUpdater() {}
}
