package com.velvilia.app.plugins;

/**
 * Both kinds do the same thing: re-run the listener's pass runner. That run re-checks finished and
 * the request id before querying.
 */
public final class SuggestRetryRunnable implements Runnable {
    public final int kind;
    public final PassListener listener;

    public SuggestRetryRunnable(PassListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PassListener listener = this.listener;
        switch (this.kind) {
            case 0:
                listener.passRunner.run();
                return;
            default:
                listener.passRunner.run();
                return;
        }
    }
}
