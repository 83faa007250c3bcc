// Stand-in for Yandex MapKit's suggest response (not served here).
package com.yandex.mapkit.search;

import java.util.List;

public final class SuggestResponse {
    private final List<SuggestItem> items;

    SuggestResponse(List<SuggestItem> items) {
        this.items = items;
    }

    public List<SuggestItem> getItems() {
        return items;
    }
}
