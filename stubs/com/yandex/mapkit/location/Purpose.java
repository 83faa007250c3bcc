// Stand-in for Yandex MapKit's subscription purpose (not served here).
package com.yandex.mapkit.location;

public enum Purpose { GENERAL }
