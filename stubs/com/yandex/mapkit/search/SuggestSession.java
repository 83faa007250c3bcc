// Stand-in for Yandex MapKit's suggest session (not served here, where suggestions come from
// Yandex's servers). It answers from the shipped place list: the places inside the window whose
// title and subtitle contain every word of the query, ignoring case. The answer arrives on the
// main thread after the request returns; reset drops an answer not yet delivered.
package com.yandex.mapkit.search;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SuggestSession {
    public interface SuggestListener {
        void onResponse(SuggestResponse response);

        void onError(com.yandex.runtime.Error error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * options is never read, so suggestTypes filters nothing here, while MapKit limits suggestions
     * to the kinds asked for; onError is never called either.
     */
    public void suggest(String text, BoundingBox window, SuggestOptions options, SuggestListener listener) {
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<SuggestItem> items = new ArrayList<>();
        for (String place : Places.LIST) {
            String[] field = place.split("\\|");
            Point center = new Point(Double.parseDouble(field[2]), Double.parseDouble(field[3]));
            String haystack = (field[0] + " " + field[1]).toLowerCase(Locale.ROOT);
            boolean match = window.contains(center);
            for (String word : words) {
                match &= haystack.contains(word);
            }
            if (match) {
                items.add(new SuggestItem(field[0], field[1], center));
            }
        }
        handler.post(() -> listener.onResponse(new SuggestResponse(items)));
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
    }
}
