// Stand-in for Yandex MapKit's route request point (not served here). The three trailing context
// strings are accepted and ignored.
package com.yandex.mapkit;

import com.yandex.mapkit.geometry.Point;

public final class RequestPoint {
    private final Point point;
    public final RequestPointType type;

    public RequestPoint(Point point, RequestPointType type, String pointContext, String arrivalPointId, String indoorLevelId) {
        this.point = point;
        this.type = type;
    }

    public Point getPoint() {
        return point;
    }
}
