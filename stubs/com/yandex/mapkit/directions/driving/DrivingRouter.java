// Stand-in for Yandex MapKit's driving router (not served here, where routes come from Yandex's
// servers). The route runs straight from request point to request point; its distance is the sum
// of the great-circle lengths and its time assumes an average town speed of 40 km/h. Fewer than
// two points, or a point off the globe, give a "no route" error.
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DrivingRouter {
    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double SPEED_M_PER_S = 40000.0 / 3600.0;

    /**
     * drivingOptions and vehicleOptions are never read here, while MapKit shapes the route it
     * builds by them.
     */
    public DrivingSession requestRoutes(List<RequestPoint> requestPoints, DrivingOptions drivingOptions,
                                        VehicleOptions vehicleOptions, DrivingSession.DrivingRouteListener listener) {
        DrivingSession session = new DrivingSession();
        List<Point> points = new ArrayList<>();
        double meters = 0;
        boolean valid = requestPoints.size() >= 2;
        for (RequestPoint requestPoint : requestPoints) {
            Point p = requestPoint.getPoint();
            valid &= Math.abs(p.getLatitude()) <= 90 && Math.abs(p.getLongitude()) <= 180;
            if (!points.isEmpty()) {
                meters += distance(points.get(points.size() - 1), p);
            }
            points.add(p);
        }
        if (!valid) {
            session.deliver(() -> listener.onDrivingRoutesError(new com.yandex.runtime.Error("no route between the request points")));
            return session;
        }
        Weight weight = new Weight(new LocalizedValue(meters), new LocalizedValue(meters / SPEED_M_PER_S));
        DrivingRoute route = new DrivingRoute(new Polyline(points), new DrivingRouteMetadata(weight));
        // Only a single route is ever delivered here, where MapKit may answer with several
        // alternatives.
        session.deliver(() -> listener.onDrivingRoutes(Collections.singletonList(route)));
        return session;
    }

    private static double distance(Point a, Point b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
