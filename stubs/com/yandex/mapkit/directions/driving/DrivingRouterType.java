// Stand-in for Yandex MapKit's driving router kind (not served here).
package com.yandex.mapkit.directions.driving;

public enum DrivingRouterType { COMBINED }
