package com.velvilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric and plays the web layer and the device from a file of JSON lines
 * (see README). Run: mvn -q test -Dtest=AppHost -Dhost.script=FILE. Each line is one of
 * {"plugin":"TripMeter","method":"status","options":{}} (a call through the bridge),
 * {"location":{"latitude":..,"longitude":..,"accuracy":..,"provider":"gps"}} (a device fix) or
 * {"back":true} (the back button). Every script the app evaluates in the WebView is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})
public class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int printed;

    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.boot();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            JSONObject in = new JSONObject(line);
            if (in.has("plugin")) {
                app.post(in.getString("plugin"), in.getString("method"), in.optJSONObject("options"));
            } else if (in.has("location")) {
                fix(in.getJSONObject("location"));
            } else if (in.optBoolean("back")) {
                app.activity.onBackPressed();
            }
            startedServices();
            AppHarness.idle();
            print();
        }
    }

    private void fix(JSONObject o) {
        Location location = new Location(o.optString("provider", LocationManager.GPS_PROVIDER));
        location.setLatitude(o.optDouble("latitude"));
        location.setLongitude(o.optDouble("longitude"));
        location.setAccuracy((float) o.optDouble("accuracy", 5));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
    }

    /** What Android does with the services the app started or stopped: create, start command, destroy. */
    @SuppressWarnings("unchecked")
    private void startedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    private void print() {
        while (printed < RecordingWebView.EVALUATED.size()) {
            System.out.println("< " + RecordingWebView.EVALUATED.get(printed++));
        }
    }
}
