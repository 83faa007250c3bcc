/*
 * Carries the arguments of one of three YandexMapKitPlugin calls in four shared, loosely typed
 * slots plus the PluginCall, so one Runnable class can defer adding a polyline, building a route
 * or moving the camera. Each constructor fixes action and fills the slots in its own layout, and
 * run casts the slots back using that same layout.
 */
package com.velvilia.app.plugins;

import com.getcapacitor.PluginCall;

public final class YandexMapKitCallRunnable implements Runnable {
    public final int action;
    public final PluginCall call;
    public final Object firstArg;
    public final Number fourthArg;
    public final YandexMapKitPlugin plugin;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Action 2, move camera. fourthArg holds the Float zoom, firstArg the Boolean animated, and
     * secondArg and thirdArg the Double latitude and longitude.
     */
    public YandexMapKitCallRunnable(YandexMapKitPlugin plugin, Float zoom, Boolean animated, Double latitude, Double longitude, PluginCall call) {
        this.action = 2;
        this.plugin = plugin;
        this.fourthArg = zoom;
        this.firstArg = animated;
        this.secondArg = latitude;
        this.thirdArg = longitude;
        this.call = call;
    }

    /**
     * Action 1, build route: the four Doubles go in order into firstArg to fourthArg, from-point
     * then to-point; a Double fits the Number slot fourthArg directly.
     */
    public YandexMapKitCallRunnable(YandexMapKitPlugin plugin, Double fromLat, Double fromLon, Double toLat, Double toLon, PluginCall call) {
        this.action = 1;
        this.plugin = plugin;
        this.firstArg = fromLat;
        this.secondArg = fromLon;
        this.thirdArg = toLat;
        this.fourthArg = toLon;
        this.call = call;
    }

    /**
     * Action 0, add polyline, with three Strings. The Float width is kept in fourthArg.
     */
    public YandexMapKitCallRunnable(YandexMapKitPlugin plugin, String polylineId, String points, PluginCall call, String color, Float width) {
        this.action = 0;
        this.plugin = plugin;
        this.firstArg = polylineId;
        this.secondArg = points;
        this.call = call;
        this.thirdArg = color;
        this.fourthArg = width;
    }

    @Override
    public final void run() {
        // Slot order differs per action; for example the camera move reads zoom from fourthArg but
        // coordinates from secondArg and thirdArg, so changing one constructor means changing its
        // case too.
        switch (this.action) {
            case 0:
                YandexMapKitPlugin.runAddPolyline(this.plugin, (String) this.firstArg, (String) this.secondArg, this.call, (String) this.thirdArg, (Float) this.fourthArg);
                return;
            case 1:
                YandexMapKitPlugin.runBuildRoute(this.plugin, (Double) this.firstArg, (Double) this.secondArg, (Double) this.thirdArg, (Double) this.fourthArg, this.call);
                return;
            default:
                YandexMapKitPlugin.runMoveCamera(this.plugin, (Float) this.fourthArg, (Boolean) this.firstArg, (Double) this.secondArg, (Double) this.thirdArg, this.call);
                return;
        }
    }
}
