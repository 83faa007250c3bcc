// Stand-in for Yandex MapKit's location provider state (not served here).
package com.yandex.mapkit.location;

public enum LocationStatus { NOT_AVAILABLE, AVAILABLE }
