// Stand-in for Yandex MapKit's placemark (not served here): position, icon, style, direction, opacity.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

/**
 * Setters only store values in public fields; unlike MapKit, nothing is drawn on a map.
 */
public final class PlacemarkMapObject extends MapObject {
    public final Point geometry;
    public ImageProvider icon;
    public IconStyle iconStyle = new IconStyle();
    public float direction;
    public float opacity = 1f;

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }

    public void setIcon(ImageProvider icon) {
        this.icon = icon;
    }

    public void setIconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
