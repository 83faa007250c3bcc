// Stand-in for Yandex MapKit's location listener (not served here).
package com.yandex.mapkit.location;

public interface LocationListener {
    void onLocationStatusUpdated(LocationStatus status);

    void onLocationUpdated(Location location);
}
