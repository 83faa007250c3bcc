// Stand-in for Yandex MapKit's MapWindow (not served here): the map shown by a MapView.
package com.yandex.mapkit.map;

public final class MapWindow {
    private final Map map = new Map();

    public Map getMap() {
        return map;
    }
}
