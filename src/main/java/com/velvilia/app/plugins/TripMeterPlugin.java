/*
 * Starts and stops a foreground location service that meters a trip, and reports whether a trip is
 * running. start needs four non-empty values, the trip ID, device session ID, API URL and access
 * token, and it passes them to the service as intent extras. It also needs fine location
 * permission to be granted already, because it never asks for it. status reads the service's
 * static tripActive flag and counts the entries in a JSON array kept in the "trip_meter_queue"
 * preferences.
 */
package com.velvilia.app.plugins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.velvilia.app.TripMeterLocationService;

import org.json.JSONArray;

@CapacitorPlugin(name = "TripMeter", permissions = {
        @Permission(alias = "location", strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        })
})
public class TripMeterPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        String tripId = call.getString("tripId", "").trim();
        String sessionId = call.getString("deviceSessionId", "").trim();
        String apiUrl = call.getString("apiUrl", "").trim();
        String token = call.getString("accessToken", "").trim();
        // Values are trimmed first, so a value made only of whitespace counts as missing.
        if (tripId.isEmpty() || sessionId.isEmpty() || apiUrl.isEmpty() || token.isEmpty()) {
            call.reject("tripId, deviceSessionId, apiUrl and accessToken are required");
            return;
        }
        // Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant is rejected with
        // LOCATION_PERMISSION_REQUIRED.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Precise location permission is required", "LOCATION_PERMISSION_REQUIRED");
            return;
        }

        Intent intent = new Intent(getContext(), TripMeterLocationService.class)
                .setAction("com.velvilia.app.tripmeter.START")
                .putExtra("trip_id", tripId)
                .putExtra("device_session_id", sessionId)
                .putExtra("api_url", apiUrl)
                .putExtra("access_token", token);
        // A service started this way must call startForeground shortly after it starts, or the
        // system stops it.
        getContext().startForegroundService(intent);

        JSObject result = new JSObject();
        result.put("running", true);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // STOP is delivered as a normal start command, and "running" is reported as false at once
        // rather than after the service has actually stopped.
        getContext().startService(new Intent(getContext(), TripMeterLocationService.class)
                .setAction("com.velvilia.app.tripmeter.STOP"));

        JSObject result = new JSObject();
        result.put("running", false);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("running", TripMeterLocationService.tripActive);
        int queuedPoints = 0;
        try {
            // A missing preference defaults to "[]", which counts as zero; malformed JSON also
            // leaves the count at zero.
            queuedPoints = new JSONArray(getContext()
                    .getSharedPreferences("trip_meter_queue", Context.MODE_PRIVATE)
                    .getString("points", "[]"))
                    .length();
        } catch (Exception ignored) {}
        result.put("queuedPoints", queuedPoints);
        call.resolve(result);
    }
}
