// Stand-in for Yandex MapKit's Search (not served here): makes search managers.
package com.yandex.mapkit.search;

public final class Search {
    public SearchManager createSearchManager(SearchManagerType type) {
        return new SearchManager();
    }
}
