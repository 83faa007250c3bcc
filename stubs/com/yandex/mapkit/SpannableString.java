// Stand-in for Yandex MapKit's SpannableString (not served here): the text of a suggest item.
package com.yandex.mapkit;

/**
 * No spans here, unlike MapKit's SpannableString, which also has getSpans.
 */
public final class SpannableString {
    private final String text;

    public SpannableString(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
