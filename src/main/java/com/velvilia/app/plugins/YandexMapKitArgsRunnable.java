/*
 * Holds the arguments for one of two YandexMapKitPlugin calls until run, reusing the same fields
 * for both: mode 0 adds a marker and mode 1 sets the map viewport. Fields are typed loosely
 * (Object, Number) so each constructor can store its own argument types, and run casts them back
 * according to mode.
 */
package com.velvilia.app.plugins;

import com.getcapacitor.PluginCall;

public final class YandexMapKitArgsRunnable implements Runnable {
    public final int mode;
    public final PluginCall call;
    public final Double latitude;
    public final Double longitude;
    public final Object option;
    public final YandexMapKitPlugin plugin;
    public final Object extraA;
    public final Number extraB;

    /**
     * Mode 0, add marker: extraA holds the String id, option the String type and extraB the Float
     * rotation, while latitude and longitude keep their meaning.
     */
    public YandexMapKitArgsRunnable(YandexMapKitPlugin plugin, String id, Double latitude, Double longitude, String type, Float rotation, PluginCall call) {
        this.mode = 0;
        this.plugin = plugin;
        this.extraA = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.option = type;
        this.extraB = rotation;
        this.call = call;
    }

    /**
     * In this overload extraA holds the Boolean fullscreen, latitude and longitude hold left and
     * top, and option and extraB hold width and height; run casts them that way.
     */
    public YandexMapKitArgsRunnable(YandexMapKitPlugin plugin, PluginCall call, Boolean fullscreen, Double left, Double top, Double width, Double height) {
        this.mode = 1;
        this.plugin = plugin;
        this.call = call;
        this.extraA = fullscreen;
        this.latitude = left;
        this.longitude = top;
        this.option = width;
        this.extraB = height;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                YandexMapKitPlugin.runAddMarker(this.plugin, (String) this.extraA, this.latitude, this.longitude, (String) this.option, (Float) this.extraB, this.call);
                return;
            // Any mode other than 0 is treated as the viewport call; these casts match only what
            // the second constructor stored.
            default:
                YandexMapKitPlugin.runSetMapViewport(this.plugin, this.call, (Boolean) this.extraA, this.latitude, this.longitude, (Double) this.option, (Double) this.extraB);
                return;
        }
    }
}
