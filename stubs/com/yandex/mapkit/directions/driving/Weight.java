// Stand-in for Yandex MapKit's route weight (not served here): distance in metres, time in seconds.
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.LocalizedValue;

public final class Weight {
    private final LocalizedValue distance;
    private final LocalizedValue time;

    Weight(LocalizedValue distance, LocalizedValue time) {
        this.distance = distance;
        this.time = time;
    }

    public LocalizedValue getDistance() {
        return distance;
    }

    public LocalizedValue getTime() {
        return time;
    }
}
