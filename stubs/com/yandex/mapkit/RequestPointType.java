// Stand-in for Yandex MapKit's request point kind (not served here).
package com.yandex.mapkit;

/**
 * Only WAYPOINT here; MapKit also has VIAPOINT.
 */
public enum RequestPointType { WAYPOINT }
