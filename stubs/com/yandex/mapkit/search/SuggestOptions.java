// Stand-in for Yandex MapKit's suggest options (not served here): the suggest kinds wanted.
package com.yandex.mapkit.search;

public final class SuggestOptions {
    public int suggestTypes;

    public SuggestOptions setSuggestTypes(int suggestTypes) {
        this.suggestTypes = suggestTypes;
        return this;
    }
}
