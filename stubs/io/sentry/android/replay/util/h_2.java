// Stand-in for Sentry's obfuscated io.sentry.android.replay.util.h_2 (Sentry is not served here): a task
// submitted to the replay executor whose failure is logged under its name instead of being lost.
package io.sentry.android.replay.util;

import android.util.Log;

public final class h_2 implements Runnable {
    private final Runnable task;
    private final String name;

    public h_2(Runnable task, String name) {
        this.task = task;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            Log.e("Sentry", "Failed to execute task " + name, t);
        }
    }
}
