// Stand-in for Yandex MapKit's user location layer (not served here): visibility and heading mode.
package com.yandex.mapkit.user_location;

import com.yandex.mapkit.map.MapWindow;

public final class UserLocationLayer {
    public final MapWindow mapWindow;
    public boolean visible = true;
    public boolean headingModeActive = true;

    public UserLocationLayer(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public void setVisible(boolean visible) {
        // Only stored; nothing is drawn, unlike MapKit's layer.
        this.visible = visible;
    }

    public void setHeadingModeActive(boolean active) {
        this.headingModeActive = active;
    }
}
