// Stand-in for Yandex MapKit's background use of a subscription (not served here).
package com.yandex.mapkit.location;

public enum UseInBackground { DISALLOW }
