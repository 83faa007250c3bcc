/*
 * Defers one YandexMapKitPlugin operation that needs only the plugin and a PluginCall; the action
 * code fixed at construction selects which static handler run passes both to.
 */
package com.velvilia.app.plugins;

import com.getcapacitor.PluginCall;

public final class YandexMapKitActionRunnable implements Runnable {
    /**
     * Codes 0 to 6 go to clear markers, hide map, enable user location, create map, show map,
     * remove route and touch-routing config; any other value destroys.
     */
    public final int action;
    public final PluginCall call;
    public final YandexMapKitPlugin plugin;

    public YandexMapKitActionRunnable(YandexMapKitPlugin plugin, PluginCall call, int action) {
        this.action = action;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                YandexMapKitPlugin.runClearMarkers(this.plugin, this.call);
                return;
            case 1:
                YandexMapKitPlugin.runHideMap(this.plugin, this.call);
                return;
            case 2:
                YandexMapKitPlugin.runEnableUserLocation(this.plugin, this.call);
                return;
            case 3:
                YandexMapKitPlugin.runCreateMap(this.plugin, this.call);
                return;
            case 4:
                YandexMapKitPlugin.runShowMap(this.plugin, this.call);
                return;
            case 5:
                YandexMapKitPlugin.runRemoveRoute(this.plugin, this.call);
                return;
            case 6:
                YandexMapKitPlugin.runSetTouchRoutingConfig(this.plugin, this.call);
                return;
            // An unlisted action value, such as 7 or -1, reaches runDestroy rather than being
            // ignored.
            default:
                YandexMapKitPlugin.runDestroy(this.plugin, this.call);
                return;
        }
    }
}
