/*
 * Drives TripMeterLocationService directly with a START intent that points at a MockWebServer. It
 * checks the foreground notification, the location listeners, the stop paths, fix filtering, the
 * point queue kept in the trip_meter_queue preferences, and uploads. Each start runs create and
 * startCommand and then waits for uploadScheduled to clear, so assertions run only after any
 * upload the start triggered. Fixes go through the shadow LocationManager, and the main looper is
 * idled so the service handles each one at once. Tests seed the queue and its sequence counter
 * before start and read both back afterwards.
 */
package com.velvilia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import java.time.*;
import okhttp3.mockwebserver.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TripMeterLocationServiceTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences queue = app.getSharedPreferences("trip_meter_queue", Context.MODE_PRIVATE);
    private ServiceController<TripMeterLocationService> controller;
    private TripMeterLocationService service;

    @Before public void setUp() throws Exception {
        // tripActive is a static flag on the service, so a value left by an earlier test is
        // cleared here.
        TripMeterLocationService.tripActive = false;
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(true); // unplanned uploads get a 404
        server.setDispatcher(dispatcher);
        server.start();
        // Permission is granted by default; the missing-permission test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After public void tearDown() throws Exception {
        // Only the last controller is destroyed here, which is why a test that starts twice
        // destroys the first controller itself.
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    private Intent startIntent(String token) {
        return new Intent(app, TripMeterLocationService.class).setAction("com.velvilia.app.tripmeter.START")
                .putExtra("trip_id", "trip-7").putExtra("device_session_id", "dev-1")
                .putExtra("api_url", server.url("/points").toString()).putExtra("access_token", token);
    }

    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildService(TripMeterLocationService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        awaitUpload();
    }

    private void awaitUpload() throws Exception {
        // Polls for at most 500 × 10 ms = 5 s; if the flag is still set after that, the assertion
        // fails instead of the test hanging.
        for (int i = 0; i < 500 && service.uploadScheduled.get(); i++) Thread.sleep(10);
        assertFalse(service.uploadScheduled.get());
    }

    private void fix(String provider, double lat, float accuracy, float speedKmh, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setAccuracy(accuracy);
        l.setTime(time);
        // Elapsed realtime comes from the shadow clock, so advancing it between fixes sets the
        // time gap the service sees.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A negative speed means the fix carries no speed at all, which later shows up as a null
        // speed_kmh.
        if (speedKmh >= 0) l.setSpeed(speedKmh / 3.6f);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startGoesForegroundAndStopEndsTracking() throws Exception {
        start(startIntent("tok"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        // All fields are joined into one string, so a failure shows every mismatch at once. The
        // flags are masked to the two the notification must carry.
        assertEquals("3214 trip_meter " + R.mipmap.ic_launcher + " " + flags + " service Идёт учёт поездки"
                        + " Расстояние и стоимость рассчитываются автоматически",
                shadowOf(service).getLastForegroundNotificationId() + " " + n.getChannelId() + " "
                        + n.getSmallIcon().getResId() + " " + (n.flags & flags) + " " + n.category + " "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The service itself listens to both the gps and network providers.
        assertTrue(shadowOf(lm).getLocationUpdateListeners("gps").contains(service)
                && shadowOf(lm).getLocationUpdateListeners("network").contains(service) && TripMeterLocationService.tripActive);

        // STOP reaches the same running instance as a second start command.
        controller.withIntent(new Intent().setAction("com.velvilia.app.tripmeter.STOP")).startCommand(0, 2);
        assertTrue(!TripMeterLocationService.tripActive && shadowOf(lm).getLocationUpdateListeners().isEmpty()
                && shadowOf(service).isStoppedBySelf());
    }

    @Test public void blankExtraOrMissingPermissionStops() throws Exception {
        // A blank token makes the service stop itself before it goes foreground.
        start(startIntent(" "));
        assertTrue(shadowOf(service).getLastForegroundNotification() == null && shadowOf(service).isStoppedBySelf());
        controller.destroy();

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(startIntent("tok"));
        // Without permission the service does go foreground, then leaves it, removes the
        // notification and stops itself.
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved()
                && shadowOf(service).isStoppedBySelf() && !TripMeterLocationService.tripActive);
    }

    @Test public void fixesAreFilteredAndQueuedUpTo100() throws Exception {
        // The queue starts full, with 100 points and the counter at 100, so every accepted fix
        // pushes out the oldest point.
        JSONArray seeded = new JSONArray();
        for (int i = 1; i <= 100; i++) seeded.put(new JSONObject().put("sequence", i));
        queue.edit().putString("points", seeded.toString()).putLong("sequence", 100).commit();
        start(startIntent("tok"));
        long t = 1_700_000_000_000L;
        fix("gps", 55.0, 5f, 36f, t);               // kept: 101
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        fix("network", 55.00005, 5f, -1, t + 1000); // 5.6 m in 1 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Neither of these two fixes is queued: one has 60 m accuracy, and the other reports 181
        // km/h.
        fix("network", 55.01, 60f, -1, t + 6000);
        fix("gps", 55.001, 5f, 181f, t + 6000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        fix("gps", 55.00005, 5f, -1, t + 10000);    // 5.6 m in 10 s: kept, 102
        awaitUpload();

        // Worked: fixes 101 and 102 were added and sequences 1 and 2 dropped, so indices 0, 98 and
        // 99 hold 3, 101 and 102. The first fix carried 10 m/s, which reads back as 36 km/h.
        JSONArray points = new JSONArray(queue.getString("points", ""));
        JSONObject first = points.getJSONObject(98), second = points.getJSONObject(99);
        assertEquals("100 3 101 102 36 true", points.length() + " " + points.getJSONObject(0).get("sequence") + " "
                + first.get("sequence") + " " + second.get("sequence") + " " + Math.round(first.getDouble("speed_kmh"))
                + " " + second.isNull("speed_kmh"));
        // captured_at is the fix's own time, written as an offset timestamp.
        assertEquals(t, OffsetDateTime.parse(first.getString("captured_at")).toInstant().toEpochMilli());
    }

    @Test public void uploadRemovesAcknowledgedPointsOnly() throws Exception {
        queue.edit().putString("points", "[{\"sequence\":1},{\"sequence\":2},{\"sequence\":3}]")
                .putLong("sequence", 3).commit();
        // The first upload acknowledges 1 and 3; the second upload gets a 500.
        server.enqueue(new MockResponse().setBody("{\"accepted_sequences\":[1,3]}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        start(startIntent("tok"));
        RecordedRequest request = server.takeRequest();
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("POST Bearer tok trip-7 dev-1 3", request.getMethod() + " " + request.getHeader("Authorization") + " "
                + body.getString("trip_id") + " " + body.getString("device_session_id") + " " + body.getJSONArray("points").length());
        // Only the unacknowledged sequence 2 stays queued.
        assertEquals("[{\"sequence\":2}]", queue.getString("points", ""));

        fix("gps", 55.0, 5f, -1, 0L);                  // queues sequence 4 and uploads; server fails
        awaitUpload();
        assertEquals(2, server.getRequestCount());
        JSONArray kept = new JSONArray(queue.getString("points", ""));
        // The failed upload removes nothing: 2 stays, and 4 is appended after it.
        assertEquals("2 4", kept.length() + " " + kept.getJSONObject(1).get("sequence"));
    }
}
