// Stand-in for Yandex MapKit's camera animation (not served here): a type and a duration in seconds.
package com.yandex.mapkit;

public final class Animation {
    /**
     * Only SMOOTH here; MapKit's Animation.Type also has LINEAR.
     */
    public enum Type { SMOOTH }

    public final Type type;
    public final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }
}
