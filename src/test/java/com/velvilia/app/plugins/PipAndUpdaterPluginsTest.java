/*
 * Exercises the PipMode and AppUpdater plugins through a booted MainActivity. PipMode's answers
 * depend on the picture-in-picture system feature and the app-op mode that device() sets, and
 * PipShadow captures every PiP entry. installApk downloads over HTTPS from a MockWebServer that
 * presents CERT; setUp makes HttpsURLConnection trust it by default, and tearDown restores the
 * earlier factory. archive() then tells the package manager what the downloaded file contains,
 * with CERT as its signature, so each check after the download can be reached.
 */
package com.velvilia.app.plugins;

import static android.app.AppOpsManager.*;
import static android.provider.Settings.*;
import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.util.Rational;
import com.getcapacitor.*;
import com.velvilia.app.*;
import java.io.File;
import java.util.*;
import javax.net.ssl.*;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class,
        PipAndUpdaterPluginsTest.PipShadow.class})
public class PipAndUpdaterPluginsTest {
    @Implements(Activity.class)
    public static class PipShadow extends ShadowActivity {
        /**
         * Holds the params of every enter call and persists across tests, hence the clear in
         * setUp.
         */
        static final List<PictureInPictureParams> ENTERED = new ArrayList<>();

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            ENTERED.add(params);
            return super.enterPictureInPictureMode(params);
        }
    }

    // One self-signed certificate for localhost serves as the server's TLS identity, the trusted
    // root and the APK signer.
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final MockWebServer server = new MockWebServer();
    private final List<PictureInPictureParams> entered = PipShadow.ENTERED;
    private AppHarness app;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        SSLSocketFactory tls = new HandshakeCertificates.Builder().heldCertificate(CERT)
                .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory();
        server.useHttps(tls, false);
        // Set process-wide so that HTTPS connections using the default factory trust the mock
        // server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        entered.clear();
        app = AppHarness.boot();
        pm = shadowOf(app.activity.getPackageManager());
        // Install permission is granted by default; one test withdraws it.
        pm.setCanRequestPackageInstalls(true);
        // The default device has the PiP feature and the app-op allowed.
        device(true, MODE_ALLOWED);
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.shutdown();
    }

    private void device(boolean feature, int mode) {
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, feature);
        // The app-op is keyed by this process's uid and the app's package name.
        shadowOf(app.activity.getSystemService(AppOpsManager.class))
                .setMode(OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), "com.velvilia.app", mode);
    }

    private String call(String method, JSONObject options) throws Exception {
        return data(app.call("PipMode", method, options));
    }

    private static String data(JSONObject reply) throws Exception {
        // Double quotes become single quotes, so the expected JSON reads without escapes.
        return reply.getJSONObject("data").toString().replace('"', '\'');
    }

    private void refused(String support, String reason) throws Exception {
        assertEquals(support, call("isSupported", null));
        // prepareExternalNavigation and enter must both refuse with the same reason.
        assertEquals("{'prepared':false,'reason':'" + reason + "'}", call("prepareExternalNavigation", null));
        assertEquals("{'entered':false,'reason':'" + reason + "'}", call("enter", null));
    }

    @Test
    public void pipAnswersFollowFeatureAndUserSetting() throws Exception {
        device(false, MODE_ALLOWED);
        refused("{'supported':false,'enabledByUser':false}", "pip_not_supported");
        // MODE_IGNORED reads as switched off by the user, while MODE_DEFAULT below counts as
        // allowed.
        device(true, MODE_IGNORED);
        refused("{'supported':true,'enabledByUser':false}", "disabled_by_user");
        device(true, MODE_DEFAULT);
        assertEquals("{'supported':true,'enabledByUser':true}", call("isSupported", null));
    }

    @Test
    public void preparedNavigationEntersPipOnceOnLeave() throws Exception {
        JSONObject options = json("aspectRatioWidth", 16, "aspectRatioHeight", 9, "autoEnter", false);
        assertEquals("{'prepared':true}", call("prepareExternalNavigation", options));
        // userLeaving is the trigger: a prepared navigation enters PiP with the given 16:9 ratio
        // and autoEnter value.
        app.controller.userLeaving();
        assertEquals(new Rational(16, 9), entered.get(0).getAspectRatio());
        assertEquals(false, entered.get(0).isAutoEnterEnabled());
        // The shadow stays in PiP after entering. Resetting it shows that the second leave enters
        // nothing because of the plugin, not because PiP is still on.
        ReflectionHelpers.setField(shadowOf(app.activity), "isInPictureInPictureMode", false);
        app.controller.userLeaving();
        call("prepareExternalNavigation", options);
        assertEquals("{'cancelled':true}", call("cancelExternalNavigation", null));
        app.controller.userLeaving();
        // One entry in total, from the first leave only.
        assertEquals(1, entered.size());
    }

    @Test
    public void enterUsesDefaultRatioOnce() throws Exception {
        assertEquals("{'entered':true}", call("enter", json("autoEnter", true)));
        // Without ratio options, enter falls back to 9:16.
        assertEquals(new Rational(9, 16), entered.get(0).getAspectRatio());
        assertEquals(true, entered.get(0).isAutoEnterEnabled());
        // A second enter while already in PiP reports alreadyInPip.
        assertEquals("{'entered':true,'alreadyInPip':true}", call("enter", null));
    }

    @Test
    public void openSettingsFallsBackToAppDetails() throws Exception {
        Intent pip = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", Uri.parse("package:com.velvilia.app"));
        // No activity resolves the PiP settings intent yet, so the app-details settings screen is
        // opened.
        assertEquals("{'opened':true}", call("openSettings", null));
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        // Once a resolver exists, the PiP settings screen is opened instead.
        pm.addResolveInfoForIntent(pip, ShadowResolveInfo.newResolveInfo("Settings", "com.android.settings"));
        call("openSettings", null);
        assertEquals(pip.getAction(), shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void runnablesRunThePluginActions() throws Exception {
        MainActivity activity = app.activity;
        MessageHandler handler = app.handler();
        new DispatchRunnable(1, activity).run();
        assertEquals(1, entered.size());
        String[] replies = {"{'status':'permission_required'}", "{'opened':true}", "{'entered':true,'alreadyInPip':true}"};
        // Modes 0, 1 and 2 each answer their own call, found by callback id r0, r1 and r2. Mode 2
        // sees the PiP entry made by the DispatchRunnable above.
        for (int mode = 0; mode < 3; mode++) {
            new PluginActionRunnable(activity, new PluginCall(handler, "P", "r" + mode, "m", new JSObject()), mode).run();
            AppHarness.idle();
            assertEquals(replies[mode], data(AppHarness.reply("r" + mode)));
        }
    }

    private String install(String url) throws Exception {
        JSONObject reply = app.call("AppUpdater", "installApk", json("url", url)), error = reply.optJSONObject("error");
        // Errors become "code: message"; an error without a code yields a reply that starts with
        // ": ".
        return error == null ? data(reply) : error.optString("code") + ": " + error.getString("message");
    }

    private String download(MockResponse... responses) throws Exception {
        for (MockResponse response : responses) server.enqueue(response);
        return install(server.url("/app.apk").toString());
    }

    private void failed(String reason, MockResponse... responses) throws Exception {
        assertEquals("APK_DOWNLOAD_FAILED: APK download failed: " + reason, download(responses));
    }

    private void archive(String packageName, long versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo))
                .setSignatures(new Signature[] {new Signature(CERT.certificate().getEncoded())});
        // Registered at the cache-dir path of the download, so parsing that file returns this
        // package, version and signature.
        pm.setPackageArchiveInfo(new File(app.activity.getCacheDir(), "taxi-povezet-update.apk").getPath(), info);
    }

    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    @Test
    public void installApkRejectsBadUrlsAndAsksForPermission() throws Exception {
        // URL checks run before any request: blank, unparsable and plain-HTTP URLs are rejected.
        assertEquals(": APK URL is required", install(" "));
        assertEquals(": Invalid APK URL", install("not a url"));
        assertEquals(": APK URL must use HTTPS", install("http://localhost/app.apk"));
        pm.setCanRequestPackageInstalls(false);
        // Without install permission the plugin asks for it, opens the unknown-sources settings
        // and downloads nothing.
        assertEquals("{'status':'permission_required'}", download());
        assertEquals(ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void installApkFollowsRedirectsUpToTheCertificateCheck() throws Exception {
        archive("com.velvilia.app", 2);
        // Three redirects: an absolute path, the relative "b" resolved against /a to /b, and a
        // full URL. The body then reaches the certificate check, which fails because CERT is not
        // the production signer.
        failed("Downloaded APK certificate does not match the production certificate",
                redirect("/a"), redirect("b"), redirect(server.url("/c").toString()), new MockResponse().setBody("apk"));
        for (String path : new String[] {"/app.apk", "/a", "/b", "/c"}) assertEquals(path, server.takeRequest().getPath());
    }

    @Test
    public void installApkRefusesBadDownloadsAndArchives() throws Exception {
        MockResponse r = redirect("/x");
        // Worked: three redirects pass in the test above, but four in a row fail here.
        failed("Too many redirects", r, r, r, r);
        failed("Redirected APK URL must use HTTPS", redirect("http://localhost/app.apk"));
        failed("APK is empty", new MockResponse());
        // 100L << 20 | 1 is 104,857,601 bytes, one byte over 100 MB. The body is only three bytes,
        // so the refusal comes from the header alone.
        failed("APK is larger than 100 MB", new MockResponse().setBody("apk").setHeader("Content-Length", 100L << 20 | 1));
        // A chunked body has no length: 101 MB arrives in 1 MB chunks and has to be cut off while
        // it is read.
        failed("APK is larger than 100 MB", new MockResponse().setChunkedBody(new Buffer().write(new byte[101 << 20]), 1 << 20));
        // One response is reused for both archive cases; archive() only changes what the package
        // manager reports.
        MockResponse body = new MockResponse().setBody("apk");
        archive("org.other.app", 2);
        failed("Downloaded APK package does not match this application", body);
        // The same package at version 1 is refused as not newer than the installed app.
        archive("com.velvilia.app", 1);
        failed("Downloaded APK is not newer than the installed version", body);
    }
}
