// Stand-in for Yandex MapKit's DrivingOptions (not served here): the defaults, with nothing to set.
package com.yandex.mapkit.directions.driving;

public final class DrivingOptions {
}
