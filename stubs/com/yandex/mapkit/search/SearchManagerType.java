// Stand-in for Yandex MapKit's search manager kind (not served here).
package com.yandex.mapkit.search;

public enum SearchManagerType { COMBINED }
