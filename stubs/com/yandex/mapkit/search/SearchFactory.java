// Stand-in for Yandex MapKit's SearchFactory (not served here).
package com.yandex.mapkit.search;

public final class SearchFactory {
    private static final Search INSTANCE = new Search();

    private SearchFactory() {}

    public static Search getInstance() {
        return INSTANCE;
    }
}
