/*
 * Wraps one of three deferred actions as a Runnable; kind selects the action and target is cast to
 * the type that action needs.
 */
package com.velvilia.app.plugins;

import android.app.Activity;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((PassRunner) this.target).run();
                return;
            case 1:
                PipModePlugin.enterPipOnLeave((Activity) this.target);
                return;
            // Any kind other than 0 or 1 lands here, so target must be a YandexMapKitPlugin.
            default:
                YandexMapKitPlugin.runDelayedSurfaceSetup((YandexMapKitPlugin) this.target);
                return;
        }
    }
}
