/*
 * Runs the app from a script file: AppHarness boots it, and each JSON line then becomes a bridge
 * call, a location fix, or a button, permission, tap or install event. After every line, service
 * start and stop requests are played out, the loopers are idled and any new scripts the app
 * evaluated are printed. When the script ends, the run keeps idling until every tracked call has
 * an answer or the limit is reached.
 */
package com.velvilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * {"location":{"latitude":..,"longitude":..,"accuracy":..,"provider":"gps"}} (a device fix),
 * {"back":true} (the back button), {"permissions":"allow"} or "deny" (the answer to the latest permission
 * request), {"home":true} (leaving the app), {"allowInstalls":true} (installs from this source allowed) or
 * {"tap":{"x":..,"y":..}} (a tap on the WebView). Every script the app evaluates in the WebView is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingWebView.class})
public class AppHost {
    // Holds a controller per service class name, so a second start reuses the created service and
    // a stop can destroy it.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Callback ids that the final wait looks for; addListener calls are not recorded, so they
    // never hold it up.
    private final List<String> calls = new ArrayList<>();
    // Index of the first script in RecordingWebView.EVALUATED that has not been printed yet.
    private int printed;

    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.boot();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            // Blank lines are skipped; a line with none of the known keys does nothing but still
            // idles and prints.
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            JSONObject in = new JSONObject(line);
            if (in.has("plugin")) {
                String id = app.post(in.getString("plugin"), in.getString("method"), in.optJSONObject("options"));
                if (!"addListener".equals(in.getString("method"))) calls.add(id);
            } else if (in.has("location")) {
                fix(in.getJSONObject("location"));
            } else if (in.optBoolean("back")) {
                app.activity.onBackPressed();
            } else if (in.has("permissions")) {
                app.answerPermissions("allow".equals(in.getString("permissions")));
            } else if (in.optBoolean("home")) {
                app.controller.userLeaving();
            } else if (in.optBoolean("allowInstalls")) {
                shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
            } else if (in.has("tap")) {
                JSONObject at = in.getJSONObject("tap");
                // A down and then an up at the same point make a tap; a missing coordinate is read
                // as NaN.
                app.touch(MotionEvent.ACTION_DOWN, (float) at.optDouble("x"), (float) at.optDouble("y"));
                app.touch(MotionEvent.ACTION_UP, (float) at.optDouble("x"), (float) at.optDouble("y"));
            }
            // Services are started before the idle, so the work they post runs in the same round.
            startedServices();
            AppHarness.idle();
            print();
        }
        // a call still at work when the script ends (a download, say) has a while to answer
        for (int i = 0; i < 1000 && calls.stream().anyMatch(id -> AppHarness.reply(id) == null); i++) AppHarness.idle();
        print();
    }

    private void fix(JSONObject o) {
        // the service asks for a GPS fix at most every 4 s: the device's clock moves on by that much
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(o.optString("provider", LocationManager.GPS_PROVIDER));
        location.setLatitude(o.optDouble("latitude"));
        location.setLongitude(o.optDouble("longitude"));
        // When a field is missing, the provider defaults to GPS and the accuracy defaults to 5.
        location.setAccuracy((float) o.optDouble("accuracy", 5));
        // Both timestamps come from the clocks just moved on, so the fix reads as current.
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
        // Drains every start request; the first request for a class builds and creates its service
        // by name.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Every start command passes flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            // A stop for a service that was never started is ignored.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    private void print() {
        // Prints only the scripts added since the last call.
        while (printed < RecordingWebView.EVALUATED.size()) {
            System.out.println("< " + RecordingWebView.EVALUATED.get(printed++));
        }
    }
}
