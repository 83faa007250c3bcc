package com.velvilia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.time.OffsetDateTime;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        TripMeterLocationService.tripActive = false;
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(true); // unplanned uploads get a 404
        server.setDispatcher(dispatcher);
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After public void tearDown() throws Exception {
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
        for (int i = 0; i < 500 && service.uploadScheduled.get(); i++) Thread.sleep(10);
        assertFalse(service.uploadScheduled.get());
    }

    private void fix(String provider, double lat, float accuracy, float speedKmh, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(37.0);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (speedKmh >= 0) l.setSpeed(speedKmh / 3.6f);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void startGoesForegroundWithGpsAndNetworkAndStopEndsTracking() throws Exception {
        start(startIntent("tok"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(3214, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("trip_meter", n.getChannelId());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE,
                n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE));
        assertEquals(Notification.CATEGORY_SERVICE, n.category);
        assertEquals("Идёт учёт поездки", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Расстояние и стоимость рассчитываются автоматически",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        LocationManager lm = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(lm).getLocationUpdateListeners("gps").contains(service));
        assertTrue(shadowOf(lm).getLocationUpdateListeners("network").contains(service));
        assertTrue(TripMeterLocationService.tripActive);

        controller.withIntent(new Intent().setAction("com.velvilia.app.tripmeter.STOP")).startCommand(0, 2);
        assertFalse(TripMeterLocationService.tripActive);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void blankExtraOrMissingPermissionStops() throws Exception {
        start(startIntent(" "));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(startIntent("tok"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(TripMeterLocationService.tripActive);
        assertEquals(0, server.getRequestCount());
    }

    @Test public void fixesAreFilteredAndQueuedUpTo100() throws Exception {
        JSONArray seeded = new JSONArray();
        for (int i = 1; i <= 100; i++) seeded.put(new JSONObject().put("sequence", i));
        queue.edit().putString("points", seeded.toString()).putLong("sequence", 100).commit();
        start(startIntent("tok"));
        long t = 1_700_000_000_000L;
        fix("gps", 55.0, 5f, 36f, t);                  // kept: sequence 101
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        fix("network", 55.00005, 5f, -1, t + 1000);    // ~5.6 m after 1 s: near-duplicate
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        fix("network", 55.01, 60f, -1, t + 6000);      // worse than 50 m
        fix("gps", 55.001, 5f, 181f, t + 6000);        // faster than 180 km/h
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        fix("gps", 55.00005, 5f, -1, t + 10000);       // ~5.6 m but 10 s later: kept, sequence 102
        awaitUpload();

        JSONArray points = new JSONArray(queue.getString("points", ""));
        assertEquals(100, points.length());
        assertEquals(3, points.getJSONObject(0).getLong("sequence"));
        JSONObject first = points.getJSONObject(98), second = points.getJSONObject(99);
        assertEquals(101, first.getLong("sequence"));
        assertEquals(55.0, first.getDouble("latitude"), 1e-9);
        assertEquals(5.0, first.getDouble("accuracy_m"), 1e-9);
        assertEquals(36.0, first.getDouble("speed_kmh"), 1e-3);
        assertEquals(t, OffsetDateTime.parse(first.getString("captured_at")).toInstant().toEpochMilli());
        assertEquals(102, second.getLong("sequence"));
        assertTrue(second.isNull("speed_kmh"));
        assertEquals(102, queue.getLong("sequence", 0));
    }

    @Test public void uploadRemovesOnlyAcknowledgedPointsAndFailureKeepsThem() throws Exception {
        queue.edit().putString("points", "[{\"sequence\":1},{\"sequence\":2},{\"sequence\":3}]")
                .putLong("sequence", 3).commit();
        server.enqueue(new MockResponse().setBody("{\"accepted_sequences\":[1,3]}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        start(startIntent("tok"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("trip-7", body.getString("trip_id"));
        assertEquals("dev-1", body.getString("device_session_id"));
        assertEquals(3, body.getJSONArray("points").length());
        assertEquals("[{\"sequence\":2}]", queue.getString("points", ""));

        fix("gps", 55.0, 5f, -1, 0L);                  // queues sequence 4 and uploads; server fails
        awaitUpload();
        assertEquals(2, new JSONObject(server.takeRequest().getBody().readUtf8()).getJSONArray("points").length());
        JSONArray kept = new JSONArray(queue.getString("points", ""));
        assertEquals(2, kept.length());
        assertEquals(4, kept.getJSONObject(1).getLong("sequence"));
    }
}
