// Stand-in for Yandex MapKit's driving route metadata (not served here).
package com.yandex.mapkit.directions.driving;

public final class DrivingRouteMetadata {
    private final Weight weight;

    DrivingRouteMetadata(Weight weight) {
        this.weight = weight;
    }

    public Weight getWeight() {
        return weight;
    }
}
