// Stand-in for Yandex MapKit's search manager (not served here): makes suggest sessions.
package com.yandex.mapkit.search;

public final class SearchManager {
    public SuggestSession createSuggestSession() {
        return new SuggestSession();
    }
}
