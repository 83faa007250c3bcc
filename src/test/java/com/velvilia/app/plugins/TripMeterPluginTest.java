/*
 * Calls the TripMeter plugin through a booted MainActivity and checks the service intents it
 * starts, its argument checks, and the status it reads from the trip_meter_queue preferences.
 * Location permission is checked by the plugin itself before any service start.
 */
package com.velvilia.app.plugins;

import static com.velvilia.app.AppHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import com.velvilia.app.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})
public class TripMeterPluginTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test public void startAndStopDriveTheService() throws Exception {
        AppHarness app = AppHarness.boot();
        // tripId has spaces around it, and the intent below carries it trimmed; the plain http
        // apiUrl is accepted.
        JSONObject args = json("tripId", " t1 ", "deviceSessionId", "d1", "apiUrl", "http://localhost/p", "accessToken", "tok");
        assertEquals("LOCATION_PERMISSION_REQUIRED",
                app.call("TripMeter", "start", args).getJSONObject("error").getString("code"));
        // The call is refused before any service is started.
        assertNull(shadowOf(ctx).getNextStartedService());

        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(app.call("TripMeter", "start", args).getJSONObject("data").getBoolean("running"));
        Intent i = shadowOf(ctx).getNextStartedService();
        // The extras map the camelCase arguments to the snake_case keys the service reads.
        assertEquals("com.velvilia.app.tripmeter.START t1 d1 http://localhost/p tok", i.getAction() + " "
                + i.getStringExtra("trip_id") + " " + i.getStringExtra("device_session_id") + " "
                + i.getStringExtra("api_url") + " " + i.getStringExtra("access_token"));

        assertFalse(app.call("TripMeter", "stop", null).getJSONObject("data").getBoolean("running"));
        assertEquals("com.velvilia.app.tripmeter.STOP", shadowOf(ctx).getNextStartedService().getAction());
    }

    @Test public void startRejectsBlankValuesAndStatusCountsTheQueue() throws Exception {
        AppHarness app = AppHarness.boot();
        // A blank deviceSessionId and an absent accessToken both lead to the same required-fields
        // error.
        assertEquals("tripId, deviceSessionId, apiUrl and accessToken are required", app.call("TripMeter", "start",
                json("tripId", "t1", "deviceSessionId", " ", "apiUrl", "u")).getJSONObject("error").getString("message"));

        SharedPreferences queue = ctx.getSharedPreferences("trip_meter_queue", Context.MODE_PRIVATE);
        queue.edit().putString("points", "[{},{}]").commit();
        JSONObject status = app.call("TripMeter", "status", null).getJSONObject("data");
        // queuedPoints is the length of the stored array, and running is false because no trip was
        // started.
        assertEquals("false 2", status.getBoolean("running") + " " + status.getInt("queuedPoints"));
        queue.edit().putString("points", "{").commit();
        // Unparsable queue text counts as zero points instead of making status fail.
        assertEquals(0, app.call("TripMeter", "status", null).getJSONObject("data").getInt("queuedPoints"));
    }
}
