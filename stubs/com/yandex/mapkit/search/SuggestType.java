// Stand-in for Yandex MapKit's suggest kinds (not served here): bit flags.
package com.yandex.mapkit.search;

public enum SuggestType {
    GEO(1), BIZ(2);

    public final int value;

    SuggestType(int value) {
        this.value = value;
    }
}
