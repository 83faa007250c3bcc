// Stand-in for Yandex MapKit's driving route (not served here): geometry and metadata.
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.geometry.Polyline;

public final class DrivingRoute {
    private final Polyline geometry;
    private final DrivingRouteMetadata metadata;

    DrivingRoute(Polyline geometry, DrivingRouteMetadata metadata) {
        this.geometry = geometry;
        this.metadata = metadata;
    }

    public Polyline getGeometry() {
        return geometry;
    }

    public DrivingRouteMetadata getMetadata() {
        return metadata;
    }
}
