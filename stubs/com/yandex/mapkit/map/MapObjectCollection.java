// Stand-in for Yandex MapKit's object collection (not served here): keeps placemarks, polylines and
// child collections; removing an object that it does not hold throws, as MapKit does.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    public final List<MapObject> children = new ArrayList<>();

    public MapObjectCollection addCollection() {
        return add(new MapObjectCollection());
    }

    public PlacemarkMapObject addPlacemark(Point point) {
        return add(new PlacemarkMapObject(point));
    }

    public PolylineMapObject addPolyline(Polyline polyline) {
        return add(new PolylineMapObject(polyline));
    }

    public void remove(MapObject object) {
        if (!children.remove(object)) {
            throw new IllegalArgumentException("Map object is not in this collection");
        }
    }

    private <T extends MapObject> T add(T object) {
        children.add(object);
        return object;
    }
}
