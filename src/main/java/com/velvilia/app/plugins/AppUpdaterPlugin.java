/*
 * Downloads an update APK over HTTPS and hands it to the system installer only after checking that
 * it is a strictly newer build of this same package, signed with the expected certificate.
 * installApk checks the URL and the install permission on the calling thread, then queues
 * downloadAndInstall on a single background executor. That method runs downloadApk and then
 * validateApk, and finally calls startInstaller back on the UI thread. If the app may not install
 * packages, the user is sent to the settings screen and the call resolves with
 * "permission_required", so the web side has to call again after the permission is granted.
 */
package com.velvilia.app.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Cap of 100 MiB, checked against the declared Content-Length and again against the bytes
     * actually read.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Up to three redirects are followed, so at most four requests are made per download.
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * Hex SHA-256 of the signing certificate that an update must carry; validateApk compares it
     * case-insensitively.
     */
    private static final String EXPECTED_CERTIFICATE_SHA256 =
            "380183dbf405f2fb8eed738095cf213cf523dce5f8b773a1ff701eddc5fdb7f4";
    /**
     * A single worker thread means concurrent installApk calls run one after another and never
     * write the shared cache file at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void handleOnDestroy() {
        // Stops the worker and drops any queued download when the plugin is torn down.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        String urlValue = call.getString("url", "").trim();
        if (urlValue.isEmpty()) {
            call.reject("APK URL is required");
            return;
        }

        URL url;
        try {
            url = new URL(urlValue);
            // Only the scheme is checked here; downloadApk re-checks the scheme on every redirect
            // hop.
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                call.reject("APK URL must use HTTPS");
                return;
            }
        } catch (Exception error) {
            call.reject("Invalid APK URL");
            return;
        }

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available");
            return;
        }

        // This reflects the per-app "install unknown apps" permission; without it no download is
        // attempted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.runOnUiThread(() -> openInstallPermissionSettings(activity, call));
            return;
        }

        // Network and file I/O must stay off the main thread, so the work runs on the executor.
        executor.execute(() -> downloadAndInstall(url, activity, call));
    }

    private void downloadAndInstall(URL startUrl, Activity activity, PluginCall call) {
        try {
            File apkFile = downloadApk(startUrl);
            validateApk(apkFile); // throws IOException on mismatch
            // getUriForFile throws if no provider with this authority covers the cache directory;
            // the catch below reports that failure like any other.
            Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apkFile);
            // The installer activity is started from the UI thread.
            activity.runOnUiThread(() -> startInstaller(apkUri, activity, call));
        } catch (Exception error) {
            // Any exception from download, validation or URI creation ends here with the code
            // APK_DOWNLOAD_FAILED.
            call.reject("APK download failed: " + error.getMessage(), "APK_DOWNLOAD_FAILED");
        }
    }

    private File downloadApk(URL startUrl) throws IOException {
        URL currentUrl = startUrl;

        // The loop runs four times, for redirect values 0 to 3. Each 3xx response uses up one
        // pass, so a fourth redirect exits the loop with "Too many redirects".
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
            try {
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                // Redirects are followed by hand so that the scheme of each hop can be checked and
                // the number of hops bounded.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream");
                connection.connect();

                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) throw new IOException("Redirect location is missing");
                    URL redirectUrl = new URL(currentUrl, location);
                    if (!"https".equalsIgnoreCase(redirectUrl.getProtocol())) {
                        throw new IOException("Redirected APK URL must use HTTPS");
                    }
                    currentUrl = redirectUrl;
                    continue;
                }

                // Any other status outside 2xx, such as 404, fails at once with no retry.
                if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                // Returns -1 when the length is unknown, which passes this check; the read loop
                // then enforces the cap.
                long declaredLength = connection.getContentLengthLong();
                if (declaredLength > MAX_APK_BYTES) throw new IOException("APK is larger than 100 MB");

                File cacheFile = new File(getContext().getCacheDir(), "taxi-povezet-update.apk");
                // The same cache file name is used on every download, so the previous file is
                // deleted first.
                if (cacheFile.exists() && !cacheFile.delete()) throw new IOException("Unable to replace cached APK");

                long totalBytes = 0;
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[8_192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        totalBytes += read;
                        // The check runs before each write, so the file never grows past the cap;
                        // the partly written file stays in the cache.
                        if (totalBytes > MAX_APK_BYTES) throw new IOException("APK is larger than 100 MB");
                        output.write(buffer, 0, read);
                    }
                }
                // A 2xx response with an empty body is treated as a failure.
                if (totalBytes == 0) throw new IOException("APK is empty");
                return cacheFile;
            } finally {
                connection.disconnect();
            }
        }

        throw new IOException("Too many redirects");
    }

    @SuppressWarnings("deprecation")
    private void validateApk(File apkFile) throws Exception {
        android.content.pm.PackageManager pm = getContext().getPackageManager();
        // API 28+ reads certificates through signingInfo; older versions use the deprecated
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                : android.content.pm.PackageManager.GET_SIGNATURES;
        android.content.pm.PackageInfo apkInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, and that
        // case fails the same way as a name mismatch.
        if (apkInfo == null || !getContext().getPackageName().equals(apkInfo.packageName)) {
            throw new IOException("Downloaded APK package does not match this application");
        }

        android.content.pm.PackageInfo installedInfo =
                pm.getPackageInfo(getContext().getPackageName(), 0);
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installedInfo.getLongVersionCode() : installedInfo.versionCode;
        long apkVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? apkInfo.getLongVersionCode() : apkInfo.versionCode;
        // Equal versions are rejected too, so downloading the build that is already installed
        // fails; for example, installed 42 with download 42 throws.
        if (apkVersion <= installedVersion) {
            throw new IOException("Downloaded APK is not newer than the installed version");
        }

        android.content.pm.Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (apkInfo.signingInfo == null) throw new IOException("Downloaded APK has no signing information");
            // With several signers the current content signers are used; otherwise the certificate
            // history is used. In both cases only the first entry is compared below.
            signatures = apkInfo.signingInfo.hasMultipleSigners()
                    ? apkInfo.signingInfo.getApkContentsSigners()
                    : apkInfo.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = apkInfo.signatures;
        }

        if (signatures == null || signatures.length == 0) {
            throw new IOException("Downloaded APK has no signing certificate");
        }
        String certificateSha256 = toSha256(signatures[0].toByteArray());
        if (!EXPECTED_CERTIFICATE_SHA256.equalsIgnoreCase(certificateSha256)) {
            throw new IOException("Downloaded APK certificate does not match the production certificate");
        }
    }

    private String toSha256(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        StringBuilder result = new StringBuilder(hash.length * 2);
        // Masking with 0xff makes each byte exactly two lowercase hex digits; for example, byte -1
        // becomes "ff".
        for (byte value : hash) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Resolves with "started" as soon as the installer screen opens; the outcome of the
     * installation itself is never reported back.
     */
    private static void startInstaller(Uri apkUri, Activity activity, PluginCall call) {
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it could not reach
            // without this flag.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
            JSObject result = new JSObject();
            result.put("status", "started");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Unable to start APK installer", error);
        }
    }

    /**
     * Opens this app's "install unknown apps" settings screen. It resolves rather than rejects, so
     * the web side can tell this case apart from a failure.
     */
    static void openInstallPermissionSettings(Activity activity, PluginCall call) {
        try {
            Intent settingsIntent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            );
            activity.startActivity(settingsIntent);
            JSObject result = new JSObject();
            result.put("status", "permission_required");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Unable to open installation permission settings", error);
        }
    }

}
