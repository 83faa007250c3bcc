/*
 * Runs a foreground service that records location points for an active trip. A START intent
 * carries the trip ID, session ID, API URL and token; with all four present it goes foreground,
 * subscribes to GPS and network location, and queues an upload task. Each accepted fix is
 * filtered, then appended to a JSON queue kept in SharedPreferences that holds at most 100 points
 * and numbers them with a persisted sequence. The static tripActive flag and the uploadScheduled
 * flag, shared with the upload task, decide when fixes are kept and when a new upload is
 * submitted. A STOP intent, missing data, missing permission or a subscription failure all end in
 * stopTracking.
 */
package com.velvilia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/* native Android foreground service for trip metering. */
public class TripMeterLocationService extends Service implements LocationListener {
    /**
     * Volatile and static, so other threads and classes see it. It becomes true after
     * startForeground and false in stopTracking and onDestroy.
     */
    public static volatile boolean tripActive = false;

    public LocationManager locationManager;
    /**
     * A single thread, so upload tasks run one after another and off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only the caller whose compareAndSet flips it from false to true submits a task; this class
     * only ever sets it, never clears it.
     */
    public final AtomicBoolean uploadScheduled = new AtomicBoolean(false);
    public String tripId = "";
    public String deviceSessionId = "";
    public String apiUrl = "";
    public String accessToken = "";
    /**
     * The last accepted fix and its elapsedRealtime time, used by the duplicate filter in
     * onLocationChanged.
     */
    public Location lastLocation = null;
    public long lastFixTime = 0L;

    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            "trip_meter",
            "Учёт поездки",
            NotificationManager.IMPORTANCE_LOW
        );
        // Low importance keeps the ongoing trip notification silent.
        channel.setDescription("Фоновый учёт расстояния активной поездки");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP is checked first so it works without extras; a null intent or any action other than
        // START does nothing, and the service is not restarted.
        if (intent != null && "com.velvilia.app.tripmeter.STOP".equals(intent.getAction())) {
            stopTracking();
            return START_NOT_STICKY;
        }
        if (intent == null || !"com.velvilia.app.tripmeter.START".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        tripId = intent.getStringExtra("trip_id");
        deviceSessionId = intent.getStringExtra("device_session_id");
        apiUrl = intent.getStringExtra("api_url");
        accessToken = intent.getStringExtra("access_token");
        // All four extras must be non-blank, otherwise the service stops before going foreground.
        if (isBlank(tripId) || isBlank(deviceSessionId) || isBlank(apiUrl) || isBlank(accessToken)) {
            stopTracking();
            return START_NOT_STICKY;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "trip_meter");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("Идёт учёт поездки");
        builder.setContentText("Расстояние и стоимость рассчитываются автоматически");
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        // Goes foreground before the permission check, so the ongoing notification appears even
        // when tracking then stops.
        startForeground(3214, builder.build());
        tripActive = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopTracking();
        } else {
            try {
                // Removing updates first means a repeated START does not leave duplicate
                // subscriptions. GPS reports at most every 4 s or 10 m, network every 5 s or 15 m.
                locationManager.removeUpdates(this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000L, 10f, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 15f, this);
            } catch (RuntimeException error) {
                Log.e("TripMeterService", "Unable to subscribe to location", error);
                stopTracking();
            }
        }
        // stopTracking clears tripActive, so a failed subscription never schedules an upload;
        // otherwise points queued earlier get uploaded right away.
        if (tripActive && uploadScheduled.compareAndSet(false, true)) {
            executor.execute(new TripUploadTask(12, this));
        }
        // If the process is killed, the system restarts the service with the last START intent,
        // restoring the trip credentials.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes worse than 50 m accuracy are dropped. The first fix gets Float.MAX_VALUE as its
        // distance, so the duplicate check always passes it.
        if (!tripActive || location.getAccuracy() > 50f) return;
        long now = SystemClock.elapsedRealtime();
        float movedMeters = lastLocation == null ? Float.MAX_VALUE : lastLocation.distanceTo(location);
        // Drop near-duplicate fixes and implausibly fast jumps.
        if (lastLocation != null && movedMeters < 10f && now - lastFixTime < 5000L) return;
        // Speed is in m/s, so 55 m/s becomes 198 km/h and is dropped.
        if (location.hasSpeed() && location.getSpeed() * 3.6f > 180f) return;
        lastLocation = new Location(location);
        lastFixTime = now;

        // Synchronizing on the service serializes the read-modify-write of the stored queue and
        // sequence.
        synchronized (this) {
            SharedPreferences prefs = getSharedPreferences("trip_meter_queue", MODE_PRIVATE);
            try {
                JSONArray queue = new JSONArray(prefs.getString("points", "[]"));
                while (queue.length() >= 100) queue.remove(0);
                // The sequence is persisted and only grows, even when old points are evicted.
                long sequence = prefs.getLong("sequence", 0L) + 1L;
                JSONObject point = new JSONObject();
                point.put("sequence", sequence);
                point.put("latitude", location.getLatitude());
                point.put("longitude", location.getLongitude());
                point.put("accuracy_m", location.getAccuracy());
                point.put("speed_kmh", location.hasSpeed() ? location.getSpeed() * 3.6 : JSONObject.NULL);
                // ISO-8601 with milliseconds and the default time zone offset, taken from the
                // fix's own timestamp and not from the time it arrived.
                point.put("captured_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(new Date(location.getTime())));
                queue.put(point);
                // apply writes asynchronously, but the in-memory preferences already hold the new
                // values for the next read.
                prefs.edit().putString("points", queue.toString()).putLong("sequence", sequence).apply();
            } catch (Exception error) {
                Log.e("TripMeterService", "Unable to queue location", error);
            }
        }
        if (tripActive && uploadScheduled.compareAndSet(false, true)) {
            executor.execute(new TripUploadTask(12, this));
        }
    }

    /**
     * The flag is cleared first, so any fix still being delivered is ignored. The notification is
     * then removed and the service stops itself.
     */
    public final void stopTracking() {
        tripActive = false;
        if (locationManager != null) locationManager.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    
    @Override
    public void onDestroy() {
        tripActive = false;
        if (locationManager != null) locationManager.removeUpdates(this);
        // Queued upload tasks may still run, but no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
