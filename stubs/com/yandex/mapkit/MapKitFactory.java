// Stand-in for Yandex MapKit's MapKitFactory (not served here). Like MapKit, it asserts when the
// key and initialisation come in the wrong order, and has no instance before initialize.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {}

    public static synchronized void setApiKey(String key) {
        if (instance != null) {
            throw new AssertionError("setApiKey() must be called before initialize()");
        }
        apiKey = key;
    }

    public static synchronized void initialize(Context context) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new AssertionError("initialize() called before setApiKey()");
        }
        if (instance == null) {
            instance = new MapKit(context.getApplicationContext());
        }
    }

    public static synchronized MapKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MapKitFactory.initialize() was not called");
        }
        return instance;
    }
}
