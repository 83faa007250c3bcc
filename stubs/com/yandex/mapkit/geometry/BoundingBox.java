// Stand-in for Yandex MapKit's bounding box (not served here): south-west and north-east corners.
package com.yandex.mapkit.geometry;

public final class BoundingBox {
    private final Point southWest;
    private final Point northEast;

    public BoundingBox(Point southWest, Point northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public boolean contains(Point p) {
        return p.getLatitude() >= southWest.getLatitude() && p.getLatitude() <= northEast.getLatitude()
            && p.getLongitude() >= southWest.getLongitude() && p.getLongitude() <= northEast.getLongitude();
    }
}
