// Stand-in for Yandex MapKit's MapObject (not served here): what a collection holds.
package com.yandex.mapkit.map;

public abstract class MapObject {
}
