// Stand-in for Sentry's io.sentry.android.core.AnrIntegration (Sentry is not served here).
package io.sentry.android.core;

import java.util.concurrent.locks.ReentrantLock;

public class AnrIntegration {
    /** Closing the token releases the lock. */
    public interface Token extends AutoCloseable {
        @Override
        void close();
    }

    /** The start lock: a() takes it and returns the token that releases it. */
    public static class Lock extends ReentrantLock {
        public Token a() {
            lock();
            return this::unlock;
        }
    }

    public final Lock c = new Lock();
    /** True once the integration is closed. */
    public volatile boolean b;
    /** The options the ANR watchdog was started with, null until then. */
    public SentryAndroidOptions watchdogOptions;

    /** Starts the ANR watchdog. */
    public void d(SentryAndroidOptions options) {
        // This stub only stores the options, unlike Sentry's AnrIntegration, which starts an ANR
        // watchdog thread here.
        watchdogOptions = options;
    }
}
