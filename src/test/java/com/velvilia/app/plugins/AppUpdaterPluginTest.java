package com.velvilia.app.plugins;

import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import com.velvilia.app.AppHarness;
import com.velvilia.app.RecordingWebView;
import com.velvilia.app.ShadowServiceWorkerController;
import java.io.File;
import java.nio.file.Files;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})
public class AppUpdaterPluginTest {
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final MockWebServer server = new MockWebServer();
    private AppHarness app;
    private File apk;

    @Before
    public void setUp() {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        // The test trusts its own server certificate; the app's connection code is unchanged.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        app = AppHarness.boot();
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        apk = new File(app.activity.getCacheDir(), "taxi-povezet-update.apk");
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.shutdown();
    }

    /** The reply's data, or the error as "code: message". */
    private String install(String url) throws Exception {
        String id = app.post("AppUpdater", "installApk", json("url", url));
        for (int i = 0; i < 1500 && AppHarness.reply(id) == null; i++) {
            Thread.sleep(20);
            AppHarness.idle();
        }
        JSONObject reply = AppHarness.reply(id);
        if (reply.getBoolean("success")) return reply.getJSONObject("data").toString();
        JSONObject error = reply.getJSONObject("error");
        return error.optString("code") + ": " + error.getString("message");
    }

    /** What the device's package manager reads from the downloaded archive. */
    private void archive(String packageName, long versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo))
                .setSignatures(new Signature[] {new Signature(CERT.certificate().getEncoded())});
        ((ShadowPackageManager) shadowOf(app.activity.getPackageManager())).setPackageArchiveInfo(apk.getPath(), info);
    }

    private String download(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) server.enqueue(response);
        return install(server.url("/app.apk").toString());
    }

    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    @Test
    public void rejectsBadUrlsAndAsksForInstallPermission() throws Exception {
        assertEquals(": APK URL is required", install(" "));
        assertEquals(": Invalid APK URL", install("not a url"));
        assertEquals(": APK URL must use HTTPS", install("http://localhost/app.apk"));

        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("{\"status\":\"permission_required\"}", download());
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.velvilia.app", settings.getDataString());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void downloadFollowsRedirectsUpToTheCertificateCheck() throws Exception {
        archive("com.velvilia.app", 2);
        assertEquals("APK_DOWNLOAD_FAILED: APK download failed: "
                        + "Downloaded APK certificate does not match the production certificate",
                download(redirect("/a"), redirect("b"), redirect(server.url("/c").toString()),
                        new MockResponse().setBody("apk")));
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
        for (String path : new String[] {"/app.apk", "/a", "/b", "/c"}) assertEquals(path, server.takeRequest().getPath());
    }

    @Test
    public void refusesBadDownloadsAndArchives() throws Exception {
        String failed = "APK_DOWNLOAD_FAILED: APK download failed: ";
        MockResponse r = redirect("/x");
        assertEquals(failed + "Too many redirects", download(r, r, r, r));
        assertEquals(failed + "Redirected APK URL must use HTTPS", download(redirect("http://localhost/app.apk")));
        assertEquals(failed + "HTTP 404", download(new MockResponse().setResponseCode(404)));
        assertEquals(failed + "APK is empty", download(new MockResponse()));
        assertEquals(failed + "APK is larger than 100 MB",
                download(new MockResponse().setBody("apk").setHeader("Content-Length", 100L * 1024 * 1024 + 1)));
        Buffer huge = new Buffer();
        for (int i = 0; i <= 100; i++) huge.write(new byte[1024 * 1024]);
        assertEquals(failed + "APK is larger than 100 MB", download(new MockResponse().setBody(huge)
                .removeHeader("Content-Length").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)));
        MockResponse body = new MockResponse().setBody("apk");
        archive("org.other.app", 2);
        assertEquals(failed + "Downloaded APK package does not match this application", download(body));
        archive("com.velvilia.app", 1);
        assertEquals(failed + "Downloaded APK is not newer than the installed version", download(body));
    }
}
