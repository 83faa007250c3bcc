// Stand-in for Yandex MapKit's Map (not served here). It keeps the camera position (a move lands at
// once; there is no renderer to animate), the input listeners and the root object collection, and
// turns a tap at a view position into a point through the Web Mercator projection of the camera.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapObjectCollection mapObjects = new MapObjectCollection();
    public final List<InputListener> inputListeners = new CopyOnWriteArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0f, 0f, 0f);

    public void move(CameraPosition position) {
        cameraPosition = position;
    }

    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        // The callback runs synchronously inside move, before it returns, whereas MapKit calls it
        // once the camera animation ends.
        cameraPosition = position;
        if (callback != null) {
            callback.onMoveFinished(true);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    public void removeInputListener(InputListener listener) {
        inputListeners.remove(listener);
    }

    /** Called by the MapView for a tap at (x, y) in a view of the given size. */
    public void tap(float x, float y, int width, int height) {
        double world = 256.0 * Math.pow(2, cameraPosition.getZoom());
        Point target = cameraPosition.getTarget();
        double lat = Math.toRadians(target.getLatitude());
        double px = (target.getLongitude() + 180.0) / 360.0 * world + (x - width / 2f);
        double py = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world + (y - height / 2f);
        Point point = new Point(
            Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world)))),
            px / world * 360.0 - 180.0);
        for (InputListener listener : inputListeners) {
            listener.onMapTap(this, point);
        }
    }
}
