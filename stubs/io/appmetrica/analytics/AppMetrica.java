// Stand-in for the AppMetrica SDK entry point: activate keeps the configuration, reportEvent records
// the event once activated (and does nothing before activate). Nothing is sent anywhere.
package io.appmetrica.analytics;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppMetrica {
    private static volatile AppMetricaConfig config;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig configuration) {
        config = configuration;
    }

    public static void reportEvent(String eventName) {
        if (config != null) {
            events.add(eventName);
        }
    }

    /** The configuration given to activate, or null before it. */
    public static AppMetricaConfig getConfig() {
        return config;
    }

    /** The events reported since activation, oldest first. */
    public static List<String> getReportedEvents() {
        return new ArrayList<>(events);
    }
}
