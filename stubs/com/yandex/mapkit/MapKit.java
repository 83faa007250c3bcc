// Stand-in for Yandex MapKit's MapKit instance (not served here): lifecycle flag, user location
// layers and location managers fed by Android's LocationManager.
package com.yandex.mapkit;

import android.content.Context;

import com.yandex.mapkit.location.LocationManager;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public final class MapKit {
    private final Context context;
    public boolean started;

    MapKit(Context context) {
        this.context = context;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(mapWindow);
    }

    public LocationManager createLocationManager() {
        return new LocationManager(context);
    }
}
