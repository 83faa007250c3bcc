/*
 * Boots MainActivity under Robolectric through AppHarness and checks what it sets up: plugin
 * registration, the notification channel, AppMetrica and MapKit start-up, immersive system bars,
 * back handling, the insets listener and the analytics event allow-list. MainActivity keeps its
 * initialisation flags in static fields, and MapKitFactory holds static state too, so freshProcess
 * resets both before each test; without that, a flag set by one test would make the next one skip
 * initialisation. The WebView and service-worker shadows let the Capacitor bridge start, and the
 * back test reads RecordingWebView's EVALUATED list to see what the page was sent.
 */
package com.velvilia.app;

import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import androidx.core.view.WindowInsetsCompat;
import callback.MergedCallback;
import com.yandex.mapkit.MapKitFactory;
import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})
public class MainActivityTest {

    @Before
    public void freshProcess() {
        MainActivity.mapKitInitialized = false;
        MainActivity.appMetricaInitialized = false;
        // Clearing instance and apiKey makes MapKitFactory look never initialised, so the MapKit
        // test sees its key applied from scratch.
        ReflectionHelpers.setStaticField(MapKitFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(MapKitFactory.class, "apiKey", null);
    }

    @Test
    public void startRegistersPluginsChannelAndAnalyticsOnce() {
        AppHarness app = AppHarness.boot();
        // One call per plugin. A reply with a success field and no "not implemented" text shows
        // the plugin answered instead of being unimplemented.
        for (String[] call : new String[][] {
                {"YandexMapKit", "getCurrentLocation"}, {"PipMode", "isSupported"},
                {"TripMeter", "status"}, {"AppMetrica", "reportEvent"}}) {
            JSONObject reply = app.call(call[0], call[1], null);
            assertNotNull(call[0], reply.opt("success"));
            assertFalse(reply.toString(), reply.toString().contains("not implemented"));
        }
        NotificationChannel channel = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getNotificationChannel("taxi_notifications_v2");
        // The channel id must match what the app creates, because getNotificationChannel returns
        // null for an unknown id and the next access would throw.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertFalse(AppMetrica.getConfig().locationTracking);

        // A second activity in the same process does not activate again.
        AppMetricaConfig first = AppMetrica.getConfig();
        AppHarness.boot();
        // This compares identity, not equality: getting the same config object back shows that the
        // static appMetricaInitialized flag stopped a second activation.
        assertTrue(first == AppMetrica.getConfig());
    }

    @Test
    public void blankMapKitKeySkipsMapKit() {
        // No MapKit key is put into the package meta-data here, so the activity only logs the
        // missing key and leaves the flag false.
        AppHarness.boot();
        assertFalse(MainActivity.mapKitInitialized);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.contains("YANDEX_MAPKIT_API_KEY is missing")));
    }

    @Test
    public void manifestMapKitKeyInitialisesMapKit() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.yandex.mobile.maps.apikey", "test-key");
        // The activity finds the key in application meta-data, so it is written into the shadow's
        // package info before boot.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.velvilia.app").applicationInfo.metaData = metaData;
        AppHarness app = AppHarness.boot();
        assertTrue(MainActivity.mapKitInitialized);
        assertTrue(MapKitFactory.getInstance().started);
        // MapKit follows the activity lifecycle: stop stops it, and restart followed by start
        // starts it again.
        app.controller.pause().stop();
        assertFalse(MapKitFactory.getInstance().started);
        app.controller.restart().start();
        assertTrue(MapKitFactory.getInstance().started);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.equals("MapKit initialized successfully")));
    }

    @Test
    public void immersiveModeHidesBarsOnEverySdkPath() {
        MainActivity activity = AppHarness.boot().activity;
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // Capacitor's SystemBars styles the bars once the page loads; focus brings immersive mode back
        activity.onWindowFocusChanged(true);
        // On the current SDK the WindowInsetsController path is taken: a swipe shows the bars only
        // for a moment, light-bar appearance is cleared, and no system bar stays requested
        // visible.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        assertEquals(0, controller.getSystemBarsAppearance());
        assertEquals(0, controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

        // SDK_INT 30 takes the legacy decor-flag path; a light status bar flag that is already set
        // must be cleared by the next focus change.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        activity.onWindowFocusChanged(true);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // At SDK 29, leaving picture-in-picture reapplies immersive mode as well: fullscreen,
        // hidden navigation and sticky immersive are set, and the light status bar is cleared.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & (hidden | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        // SDK_INT is a static field, so it is set back to 35 before the next test runs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void backGoesToThePageAndInsetsToTheRootView() {
        MainActivity activity = AppHarness.boot().activity;
        // Back must not finish the activity; instead a script asks the page to show its exit
        // dialog.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(RecordingWebView.EVALUATED.get(RecordingWebView.EVALUATED.size() - 1).contains("td:show-exit-dialog"));

        View decor = activity.getWindow().getDecorView();
        // ViewCompat wraps the listener in a platform one on the decor view: find the wrapped MergedCallback
        Object platform = ReflectionHelpers.getField(ReflectionHelpers.getField(decor, "mListenerInfo"),
                "mOnApplyWindowInsetsListener");
        // Every field of the platform wrapper is tried, because the field that holds the
        // MergedCallback is found by its type, not its name.
        MergedCallback listener = null;
        for (java.lang.reflect.Field f : platform.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            try {
                if (f.get(platform) instanceof MergedCallback) listener = (MergedCallback) f.get(platform);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(10, listener.mode);
        assertTrue(listener.target == activity);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder().build();
        // Given empty insets, the listener returns an equal value instead of substituting other
        // insets.
        assertEquals(insets, listener.onApplyWindowInsets(decor, insets));
    }

    @Test
    public void reportEventAllowsOnlyKnownNames() {
        AppHarness app = AppHarness.boot();
        int before = AppMetrica.getReportedEvents().size();
        for (String name : Arrays.asList("registration_completed", "order_created", "trip_completed",
                "driver_application_submitted")) {
            // Each name is sent with a leading space, so a reported result shows the name is
            // trimmed before the allow-list check.
            JSONObject reply = app.call("AppMetrica", "reportEvent", json("name", " " + name));
            assertTrue(reply.optJSONObject("data").optBoolean("reported"));
        }
        JSONObject unknown = app.call("AppMetrica", "reportEvent", json("name", "login"));
        JSONObject missing = app.call("AppMetrica", "reportEvent", null);
        // An unknown name and absent options fail with the same message.
        for (JSONObject reply : new JSONObject[] {unknown, missing}) {
            assertEquals("Unsupported analytics event", reply.optJSONObject("error").optString("message"));
        }
        // Only the four allowed names were recorded, in call order; the two rejected calls added
        // nothing.
        assertEquals(Arrays.asList("registration_completed", "order_created", "trip_completed",
                "driver_application_submitted"), AppMetrica.getReportedEvents().subList(before, before + 4));
        assertEquals(before + 4, AppMetrica.getReportedEvents().size());
    }
}
