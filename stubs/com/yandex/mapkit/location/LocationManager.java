// Stand-in for Yandex MapKit's location manager (not served here): it subscribes to Android's
// LocationManager on every enabled provider but the passive one, and hands each fix and provider
// state change on to the MapKit listener on the main thread. suspend stops all of them.
package com.yandex.mapkit.location;

import android.content.Context;
import android.os.Looper;

import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public final class LocationManager {
    private final android.location.LocationManager system;
    private final List<android.location.LocationListener> subscribed = new ArrayList<>();

    public LocationManager(Context context) {
        system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void subscribeForLocationUpdates(SubscriptionSettings settings, final LocationListener listener) {
        android.location.LocationListener fixes = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location fix) {
                Double accuracy = fix.hasAccuracy() ? Double.valueOf(fix.getAccuracy()) : null;
                listener.onLocationUpdated(new Location(new Point(fix.getLatitude(), fix.getLongitude()), accuracy));
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onLocationStatusUpdated(LocationStatus.AVAILABLE);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onLocationStatusUpdated(LocationStatus.NOT_AVAILABLE);
            }
        };
        subscribed.add(fixes);
        for (String provider : system.getProviders(true)) {
            if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // settings is never read, so every subscription asks each provider for a fix each
                // second with no minimum distance, unlike MapKit, which shapes the subscription by
                // those settings.
                system.requestLocationUpdates(provider, 1000L, 0f, fixes, Looper.getMainLooper());
            }
        }
    }

    public void suspend() {
        for (android.location.LocationListener fixes : subscribed) {
            system.removeUpdates(fixes);
        }
        subscribed.clear();
    }
}
