// Stand-in for Yandex MapKit's location fix (not served here): position and accuracy in metres.
package com.yandex.mapkit.location;

import com.yandex.mapkit.geometry.Point;

public final class Location {
    private final Point position;
    private final Double accuracy;

    public Location(Point position, Double accuracy) {
        this.position = position;
        this.accuracy = accuracy;
    }

    public Point getPosition() {
        return position;
    }

    public Double getAccuracy() {
        return accuracy;
    }
}
