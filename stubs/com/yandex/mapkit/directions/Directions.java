// Stand-in for Yandex MapKit's Directions (not served here): makes driving routers.
package com.yandex.mapkit.directions;

import com.yandex.mapkit.directions.driving.DrivingRouter;
import com.yandex.mapkit.directions.driving.DrivingRouterType;

public final class Directions {
    /**
     * Ignores type, unlike MapKit's Directions, which builds a router of that type.
     */
    public DrivingRouter createDrivingRouter(DrivingRouterType type) {
        return new DrivingRouter();
    }
}
