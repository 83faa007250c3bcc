// Stand-in for Sentry's io.sentry.android.core.anr.AnrProfilingIntegration (Sentry is not served here).
package io.sentry.android.core.anr;

import io.sentry.ILogger;

public class AnrProfilingIntegration {
    public final ILogger i;

    public AnrProfilingIntegration(ILogger logger) {
        i = logger;
    }
}
