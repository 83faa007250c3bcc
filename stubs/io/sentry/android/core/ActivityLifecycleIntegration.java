// Stand-in for Sentry's io.sentry.android.core.ActivityLifecycleIntegration (Sentry is not served here).
package io.sentry.android.core;

import io.sentry.k1_2;

public class ActivityLifecycleIntegration {
    /**
     * Finishes a full-display span that is still running as "deadline_exceeded", ending it where the
     * initial-display span ended (or now, if that one is still running).
     */
    public static void h(k1_2 ttfd, k1_2 ttid) {
        if (ttfd != null && ttfd.status == null) {
            ttfd.finish("deadline_exceeded", ttid != null && ttid.status != null ? ttid.endNanos : System.nanoTime());
        }
    }
}
