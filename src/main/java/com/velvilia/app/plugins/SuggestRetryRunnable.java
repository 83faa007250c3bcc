/*
 * Runs the passRunner of a PassListener when posted; the field is read when run executes, not at
 * construction.
 */
package com.velvilia.app.plugins;

public final class SuggestRetryRunnable implements Runnable {
    public final int kind;
    public final PassListener listener;

    public SuggestRetryRunnable(PassListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.listener.passRunner.run();
                return;
            default:
                this.listener.passRunner.run();
                return;
        }
    }
}
