// Stand-in for Sentry's obfuscated io.sentry.android.core.f0_2 (Sentry is not served here): the app's
// foreground/background state, kept from the process lifecycle.
package io.sentry.android.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.sentry.ILogger;
import io.sentry.SentryLevel;

public final class f0_2 {
    public static final f0_2 e = new f0_2();

    /** True while the app is in the background, null until the lifecycle has been observed. */
    public volatile Boolean d;

    /** Starts observing the process lifecycle; must run on the main thread. */
    public void h(ILogger logger) {
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_START) {
                    d = false;
                } else if (event == Lifecycle.Event.ON_STOP) {
                    d = true;
                }
            });
        } catch (Throwable t) {
            logger.i(SentryLevel.ERROR, "Failed to observe the process lifecycle.", t);
        }
    }
}
