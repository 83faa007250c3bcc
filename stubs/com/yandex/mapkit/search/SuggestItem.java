// Stand-in for Yandex MapKit's suggest item (not served here): title, subtitle and centre.
package com.yandex.mapkit.search;

import com.yandex.mapkit.SpannableString;
import com.yandex.mapkit.geometry.Point;

/**
 * Holds only a title, subtitle and centre, fewer fields than MapKit's SuggestItem carries.
 */
public final class SuggestItem {
    private final SpannableString title;
    private final SpannableString subtitle;
    private final Point center;

    SuggestItem(String title, String subtitle, Point center) {
        this.title = new SpannableString(title);
        this.subtitle = new SpannableString(subtitle);
        this.center = center;
    }

    public SpannableString getTitle() {
        return title;
    }

    public SpannableString getSubtitle() {
        return subtitle;
    }

    public Point getCenter() {
        return center;
    }
}
