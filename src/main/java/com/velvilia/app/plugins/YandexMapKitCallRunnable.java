package com.velvilia.app.plugins;

import com.getcapacitor.PluginCall;

/**
 * The constructor overload fixes the action and fills the untyped fields. The run method casts
 * them back, so each overload's field layout must match its case.
 */
public final class YandexMapKitCallRunnable implements Runnable {
    public final int action;
    public final PluginCall call;
    public final Object firstArg;
    public final Number fourthArg;
    public final YandexMapKitPlugin plugin;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Action 2, move camera. fourthArg is a Float, firstArg a Boolean, and secondArg and thirdArg
     * are Doubles.
     */
    public YandexMapKitCallRunnable(YandexMapKitPlugin plugin, Float fourthArg, Boolean firstArg, Double secondArg, Double thirdArg, PluginCall call) {
        this.action = 2;
        this.plugin = plugin;
        this.fourthArg = fourthArg;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.call = call;
    }

    /**
     * Action 1, build route, with four Doubles in argument order.
     */
    public YandexMapKitCallRunnable(YandexMapKitPlugin plugin, Double firstArg, Double secondArg, Double thirdArg, Double fourthArg, PluginCall call) {
        this.action = 1;
        this.plugin = plugin;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
        this.call = call;
    }

    /**
     * Action 0, add polyline, with three Strings. startArrow is kept in fourthArg.
     */
    public YandexMapKitCallRunnable(YandexMapKitPlugin plugin, String firstArg, String secondArg, PluginCall call, String thirdArg, Float startArrow) {
        this.action = 0;
        this.plugin = plugin;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.call = call;
        this.thirdArg = thirdArg;
        this.fourthArg = startArrow;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A field holding a type other than its constructor set up throws ClassCastException here.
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
