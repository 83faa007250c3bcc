package com.velvilia.app.plugins;

import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.app.AppOpsManager.MODE_IGNORED;
import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.util.Rational;
import com.velvilia.app.AppHarness;
import com.velvilia.app.RecordingWebView;
import com.velvilia.app.ShadowServiceWorkerController;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class, PipModePluginTest.PipShadow.class})
public class PipModePluginTest {
    /** Keeps the parameters of every PiP entry. */
    @Implements(Activity.class)
    public static class PipShadow extends ShadowActivity {
        static final List<PictureInPictureParams> ENTERED = new ArrayList<>();

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            ENTERED.add(params);
            return super.enterPictureInPictureMode(params);
        }
    }

    private AppHarness app;

    @Before
    public void boot() {
        PipShadow.ENTERED.clear();
        app = AppHarness.boot();
    }

    private void device(boolean feature, int mode) {
        shadowOf(app.activity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, feature);
        shadowOf((AppOpsManager) app.activity.getSystemService(Activity.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.activity.getPackageName(), mode);
    }

    private String call(String method, JSONObject options) throws Exception {
        return app.call("PipMode", method, options).getJSONObject("data").toString();
    }

    @Test
    public void isSupportedReportsFeatureAndUserSetting() throws Exception {
        device(false, MODE_ALLOWED);
        assertEquals("{\"supported\":false,\"enabledByUser\":false}", call("isSupported", null));
        device(true, MODE_IGNORED);
        assertEquals("{\"supported\":true,\"enabledByUser\":false}", call("isSupported", null));
        device(true, MODE_ALLOWED);
        assertEquals("{\"supported\":true,\"enabledByUser\":true}", call("isSupported", null));
    }

    @Test
    public void preparedNavigationEntersPipOnceOnLeave() throws Exception {
        JSONObject options = json("aspectRatioWidth", 16, "aspectRatioHeight", 9, "autoEnter", false);
        device(false, MODE_ALLOWED);
        assertEquals("{\"prepared\":false,\"reason\":\"pip_not_supported\"}", call("prepareExternalNavigation", options));
        device(true, MODE_IGNORED);
        assertEquals("{\"prepared\":false,\"reason\":\"disabled_by_user\"}", call("prepareExternalNavigation", options));
        app.controller.userLeaving();
        assertEquals(0, PipShadow.ENTERED.size());

        device(true, MODE_ALLOWED);
        assertEquals("{\"prepared\":true}", call("prepareExternalNavigation", options));
        app.controller.userLeaving();
        AppHarness.idle();
        assertEquals(1, PipShadow.ENTERED.size());
        assertEquals(new Rational(16, 9), PipShadow.ENTERED.get(0).getAspectRatio());
        assertEquals(false, PipShadow.ENTERED.get(0).isAutoEnterEnabled());
        // The user leaves PiP; a second leave hint does not enter again, nor one after a cancel.
        ReflectionHelpers.setField(shadowOf(app.activity), "isInPictureInPictureMode", false);
        app.controller.userLeaving();
        call("prepareExternalNavigation", options);
        assertEquals("{\"cancelled\":true}", call("cancelExternalNavigation", null));
        app.controller.userLeaving();
        AppHarness.idle();
        assertEquals(1, PipShadow.ENTERED.size());
    }

    @Test
    public void enterChecksTheDeviceAndEntersOnce() throws Exception {
        device(false, MODE_ALLOWED);
        assertEquals("{\"entered\":false,\"reason\":\"pip_not_supported\"}", call("enter", null));
        device(true, AppOpsManager.MODE_ERRORED);
        assertEquals("{\"entered\":false,\"reason\":\"disabled_by_user\"}", call("enter", null));
        device(true, MODE_ALLOWED);
        assertEquals("{\"entered\":true}", call("enter", json("autoEnter", true)));
        assertEquals(new Rational(9, 16), PipShadow.ENTERED.get(0).getAspectRatio());
        assertEquals(true, PipShadow.ENTERED.get(0).isAutoEnterEnabled());
        assertEquals("{\"entered\":true,\"alreadyInPip\":true}", call("enter", null));
        assertEquals(1, PipShadow.ENTERED.size());
    }

    @Test
    public void openSettingsFallsBackToAppDetails() throws Exception {
        Uri pkg = Uri.parse("package:com.velvilia.app");
        assertEquals("{\"opened\":true}", call("openSettings", null));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(pkg, started.getData());

        Intent pipSettings = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", pkg);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.android.settings";
        handler.activityInfo.name = "PipSettings";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(pipSettings, handler);
        assertEquals("{\"opened\":true}", call("openSettings", null));
        assertEquals(pipSettings.getAction(), shadowOf(app.activity).getNextStartedActivity().getAction());
    }
}
