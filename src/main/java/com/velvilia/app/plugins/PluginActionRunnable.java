/*
 * Bundles an Activity and a PluginCall into a Runnable that later calls one of three static plugin
 * handlers chosen by mode: install-permission settings, picture-in-picture settings, or entering
 * picture-in-picture.
 */
package com.velvilia.app.plugins;

import android.app.Activity;

import com.getcapacitor.PluginCall;

public final class PluginActionRunnable implements Runnable {
    public final int mode;
    public final PluginCall call;
    public final Activity target;

    public PluginActionRunnable(Activity target, PluginCall call, int mode) {
        this.mode = mode;
        this.target = target;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppUpdaterPlugin.openInstallPermissionSettings(this.target, this.call);
                return;
            case 1:
                PipModePlugin.openPipSettings(this.target, this.call);
                return;
            // Every mode other than 0 and 1 enters picture-in-picture.
            default:
                PipModePlugin.enterPip(this.target, this.call);
                return;
        }
    }
}
