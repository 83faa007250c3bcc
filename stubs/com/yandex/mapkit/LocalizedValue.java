// Stand-in for Yandex MapKit's LocalizedValue (not served here): a number (metres or seconds).
package com.yandex.mapkit;

/**
 * No text here, unlike MapKit's LocalizedValue, which also has getText.
 */
public final class LocalizedValue {
    private final double value;

    public LocalizedValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
