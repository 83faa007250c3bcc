/*
 * Forwards analytics events from the web layer to the AppMetrica SDK, but only for a fixed
 * allow-list of event names; any other name rejects the call before the SDK is touched.
 */
package com.velvilia.app.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.appmetrica.analytics.AppMetrica;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "AppMetrica")
public class AppMetricaPlugin extends Plugin {
    /**
     * Names are matched exactly and case-sensitively after trimming, so "Order_Created" is
     * rejected while " order_created " is accepted.
     */
    private static final Set<String> ALLOWED_EVENTS = new HashSet<>(Arrays.asList(
            "registration_completed",
            "order_created",
            "trip_completed",
            "driver_application_submitted"
    ));

    @PluginMethod
    public void reportEvent(PluginCall call) {
        // A missing name defaults to the empty string, which is not in the set and is therefore
        // rejected.
        String name = call.getString("name", "").trim();
        if (!ALLOWED_EVENTS.contains(name)) {
            call.reject("Unsupported analytics event");
            return;
        }

        AppMetrica.reportEvent(name);
        JSObject result = new JSObject();
        result.put("reported", true);
        call.resolve(result);
    }
}
