// Stand-in for Yandex MapKit's placemark icon style (not served here): anchor and z-index.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public final class IconStyle {
    public PointF anchor;
    public Float zIndex;

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public IconStyle setZIndex(Float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
