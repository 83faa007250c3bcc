/*
 * Runs app work chosen by mode. The trip-point upload reads the queue from the service's
 * trip_meter_queue preferences and posts it. It then rewrites the queue without the points the
 * server acknowledged. The service's monitor guards both the read and the rewrite, while the
 * network call runs outside it, so the queue can change during the request. Once the mode check
 * passes, run clears the service's uploadScheduled flag whether the upload finished, returned
 * early or threw.
 */
package com.velvilia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own tasks queued as {@code new TripUploadTask(mode, target)}. Mode 12 is the trip
 * meter upload of TripMeterLocationService: it POSTs the queued points as JSON
 * {@code {"trip_id", "device_session_id", "points": [...]}} to apiUrl with
 * {@code Authorization: Bearer <accessToken>}. The server answers 2xx with
 * {@code {"accepted_sequences": [1, 2, ...]}}; only the points with those sequence numbers leave
 * the queue. Any failure keeps the points for the next upload.
 */
public final class TripUploadTask implements Runnable {
    private final int mode;
    private final Object target;

    public TripUploadTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        // Any other mode throws at once, before target is cast or the upload starts.
        if (mode != 12) throw new IllegalStateException("unknown task mode " + mode);
        TripMeterLocationService service = (TripMeterLocationService) target;
        try {
            upload(service);
        } catch (Exception error) {
            Log.w("TripMeterService", "Unable to upload trip points", error);
        } finally {
            // Lets the next fix (or START) queue another upload.
            service.uploadScheduled.set(false);
        }
    }

    private static void upload(TripMeterLocationService service) throws Exception {
        // When no trip is active, nothing is sent and the queue is left untouched.
        if (!TripMeterLocationService.tripActive) return;
        SharedPreferences prefs = service.getSharedPreferences("trip_meter_queue", Context.MODE_PRIVATE);
        JSONArray points;
        // Holding the service's monitor keeps this read from interleaving with any other code that
        // locks the same service object while it changes the queue.
        synchronized (service) {
            points = new JSONArray(prefs.getString("points", "[]"));
        }
        // An empty queue sends no request. A missing key also counts as empty, because it reads as
        // "[]".
        if (points.length() == 0) return;
        byte[] body = new JSONObject()
                .put("trip_id", service.tripId)
                .put("device_session_id", service.deviceSessionId)
                .put("points", points)
                .toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(service.apiUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + service.accessToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode sends the request and waits for the status. Anything outside 200 to
            // 299, for example 401 or 500, throws, so the points stay queued.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
                for (int n; (n = in.read(buffer)) > 0; ) response.write(buffer, 0, n);
            }
            // A response body without accepted_sequences makes getJSONArray throw, and that is
            // handled as a failed upload.
            JSONArray accepted = new JSONObject(response.toString("UTF-8")).getJSONArray("accepted_sequences");
            // The accepted sequence numbers go into a set of Long, so each queued point is checked
            // in constant time, whatever order the server lists them in.
            Set<Long> acknowledged = new HashSet<>();
            for (int i = 0; i < accepted.length(); i++) acknowledged.add(accepted.getLong(i));

            // Re-read: fixes may have been queued (and old ones dropped) while the request ran.
            synchronized (service) {
                JSONArray current = new JSONArray(prefs.getString("points", "[]"));
                JSONArray remaining = new JSONArray();
                for (int i = 0; i < current.length(); i++) {
                    JSONObject point = current.getJSONObject(i);
                    // Example: with accepted [1, 2], a point with sequence 3 is kept for the next
                    // upload. A point without a sequence field throws here, before apply, so the
                    // stored queue stays unchanged.
                    if (!acknowledged.contains(point.getLong("sequence"))) remaining.put(point);
                }
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the new value for the next read.
                prefs.edit().putString("points", remaining.toString()).apply();
            }
        } finally {
            // Runs on success and on every failure after the connection object was created.
            connection.disconnect();
        }
    }
}
