/*
 * Drives the suggest passes for one call. run() queries the window at index pass with a new
 * PassListener. That listener advances pass and calls run() again on the UI thread, or ends the
 * call. resolve and reject are the only ways the call ends. The seen set and the merged array are
 * shared with every listener of the call, so results build up across windows.
 */
package com.velvilia.app.plugins;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.search.SuggestOptions;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

/**
 * State for one suggestAddresses call. It queries bounding-box windows in order and merges
 * deduplicated items into merged until enough are found or the windows run out. The finished flag
 * lets resolve or reject happen only once.
 */
class PassRunner {
    final PluginCall call;
    boolean finished;
    final int maxResults;
    final int minDesired;
    final JSONArray merged;
    int pass;
    final YandexMapKitPlugin plugin;
    final String query;
    final int requestId;
    final HashSet<String> seen;
    final SuggestOptions suggestOptions;
    /**
     * Holds BoundingBox items, which are cast on use.
     */
    final List windows;

    /**
     * merged and seen come from the caller rather than being made here, so they can arrive already
     * filled.
     */
    public PassRunner(YandexMapKitPlugin plugin, JSONArray merged, PluginCall call, int requestId, List windows, int maxResults, String query, SuggestOptions suggestOptions, HashSet<String> seen, int minDesired) {
        this.merged = merged;
        this.call = call;
        this.requestId = requestId;
        this.windows = windows;
        this.maxResults = maxResults;
        this.query = query;
        this.suggestOptions = suggestOptions;
        this.seen = seen;
        this.minDesired = minDesired;
        this.plugin = plugin;
        // Passes start at the first window.
        this.pass = 0;
        this.finished = false;
    }

    public void run() {
        if (this.finished) return;
        // A newer suggest request supersedes this one.
        if (this.requestId != YandexMapKitPlugin.getSuggestRequestCounter(this.plugin).get()) {
            reject(YandexMapKitPlugin.SUGGEST_SUPERSEDED);
            return;
        }
        // A pass adds all of its new items, so merged can end up longer than maxResults.
        if (this.pass >= this.windows.size() || this.merged.length() >= this.maxResults) {
            resolve();
            return;
        }
        // The index is copied so the listener keeps the window it was started for, even after pass
        // advances.
        final int currentPass = this.pass;
        // windows holds BoundingBox items, so any other element type throws ClassCastException
        // here.
        BoundingBox window = (BoundingBox) this.windows.get(currentPass);
        try {
            YandexMapKitPlugin.getSuggestSession(this.plugin).suggest(this.query, window, this.suggestOptions, new PassListener(this, currentPass));
        } catch (Exception err) {
            // A call to suggest that throws is handled like a pass error: the next window is
            // tried, and only a failure on the last window rejects.
            Log.w("YandexMapKit", "suggestAddresses pass " + currentPass + " threw: " + err.getMessage());
            if (currentPass + 1 < this.windows.size()) {
                this.pass = currentPass + 1;
                this.plugin.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        PassRunner.this.run();
                    }
                });
            } else {
                reject("Failed to suggest addresses: " + err.getMessage());
            }
        }
    }

    public void resolve() {
        if (this.finished) return;
        this.finished = true;
        JSObject ret = new JSObject();
        ret.put("success", true);
        // Results are sent as a JSON string, not as an array.
        ret.put("results", this.merged.toString());
        this.call.resolve(ret);
    }

    public void reject(String message) {
        if (this.finished) return;
        // finished is set before the plugin is called, so any later resolve or reject returns
        // without effect.
        this.finished = true;
        this.call.reject(message);
    }
}
