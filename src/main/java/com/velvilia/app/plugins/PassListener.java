/*
 * Handles one suggest query over one bounding-box window for a PassRunner. Each callback first
 * checks the runner's finished flag and the plugin's request counter. A response turns its items
 * into JSON objects and appends those whose key is new to the runner's merged array. It then
 * either posts the next window to the UI thread or resolves. Errors move on to the next window.
 * All state shared across passes lives in the runner; the listener only keeps which pass it
 * belongs to.
 */
package com.velvilia.app.plugins;

import android.util.Log;

import com.yandex.mapkit.search.SuggestItem;
import com.yandex.mapkit.search.SuggestResponse;
import com.yandex.mapkit.search.SuggestSession;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener for one suggest pass. It feeds the shared runner's seen set and merged array, and
 * decides whether another window is tried.
 */
class PassListener implements SuggestSession.SuggestListener {
    /**
     * The window index this listener was made for; later passes do not change it.
     */
    final int currentPass;
    final PassRunner passRunner;

    public PassListener(PassRunner runner, int currentPass) {
        this.currentPass = currentPass;
        this.passRunner = runner;
    }

    @Override
    public void onResponse(SuggestResponse response) {
        // Once the call has been resolved, rejected or superseded, late callbacks from this pass
        // are ignored, so the call is settled at most once.
        if (this.passRunner.finished) {
            return;
        }
        // A newer suggest request supersedes this one.
        if (this.passRunner.requestId != YandexMapKitPlugin.getSuggestRequestCounter(this.passRunner.plugin).get()) {
            // reject sets finished, so later callbacks from any pass return at once.
            this.passRunner.reject(YandexMapKitPlugin.SUGGEST_SUPERSEDED);
            return;
        }
        List<SuggestItem> items = response.getItems();
        Log.d("YandexMapKit", "Suggest pass " + this.currentPass + ": " + items.size() + " items");
        for (SuggestItem item : items) {
            try {
                // A missing title or subtitle becomes an empty string. A missing center leaves 0,0
                // in the key, and lat and lon are then left out of the JSON.
                String title = item.getTitle() != null ? item.getTitle().getText() : "";
                String subtitle = item.getSubtitle() != null ? item.getSubtitle().getText() : "";
                double lat = 0.0d;
                double lon = 0.0d;
                if (item.getCenter() != null) {
                    lat = item.getCenter().getLatitude();
                    lon = item.getCenter().getLongitude();
                }
                String title2 = title == null ? "" : title;
                String sub = subtitle == null ? "" : subtitle;
                // Deduplicate across passes by title, subtitle and rounded coordinates.
                String key = (title2 + "|" + sub + "|" + Math.round(lat * 1000000.0d) + "," + Math.round(lon * 1000000.0d));
                // Coordinates go into the key in millionths of a degree, so 55.7558261 becomes
                // 55755826. Items with the same texts that differ by less than this collapse into
                // one.
                if (!this.passRunner.seen.contains(key)) {
                    this.passRunner.seen.add(key);
                    JSONObject j = new JSONObject();
                    j.put("title", title);
                    // The subtitle is written only when non-empty. The title is always written,
                    // even when empty.
                    if (sub != null && sub.length() > 0) {
                        j.put("subtitle", sub);
                    }
                    if (item.getCenter() != null) {
                        j.put("lat", lat);
                        j.put("lon", lon);
                    }
                    // Items are appended in the order the response gives them, after those merged
                    // by earlier passes.
                    this.passRunner.merged.put(j);
                }
            } catch (Exception itemErr) {
                // A failing item is skipped and logged, and the rest of the response is still
                // processed.
                Log.w("YandexMapKit", "suggestAddresses item parse failed: " + itemErr.getMessage());
            }
        }
        // Another window is tried only while fewer than minDesired results exist and a window
        // remains. Otherwise the call resolves with whatever was merged, even if that is nothing.
        if (this.passRunner.merged.length() < this.passRunner.minDesired && this.currentPass + 1 < this.passRunner.windows.size()) {
            final PassRunner passRunner = this.passRunner;
            // pass is advanced before posting, so the runner's run() queries the next window
            // instead of this one again.
            passRunner.pass = this.currentPass + 1;
            // The next pass is posted to the UI thread rather than started from inside this
            // callback.
            this.passRunner.plugin.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // run() checks finished and the request counter again before it queries.
                    passRunner.run();
                }
            });
            return;
        }
        this.passRunner.resolve();
    }

    @Override
    public void onError(com.yandex.runtime.Error error) {
        if (this.passRunner.finished) {
            return;
        }
        if (this.passRunner.requestId != YandexMapKitPlugin.getSuggestRequestCounter(this.passRunner.plugin).get()) {
            // A superseded request ends quietly here: finished is set, and this listener neither
            // resolves nor rejects the call.
            this.passRunner.finished = true;
            return;
        }
        Log.w("YandexMapKit", "Suggest pass " + this.currentPass + " error: " + error);
        // An error moves to the next window whatever the result count. Only an error on the last
        // window rejects, and it does so even if earlier passes merged results.
        if (this.currentPass + 1 < this.passRunner.windows.size()) {
            final PassRunner passRunner = this.passRunner;
            passRunner.pass = this.currentPass + 1;
            this.passRunner.plugin.getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    passRunner.run();
                }
            });
            return;
        }
        // The error's full text goes into the rejection message.
        this.passRunner.reject("Suggest error: " + error.toString());
    }
}
