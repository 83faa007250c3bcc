// Stand-in for Sentry's io.sentry.SentryLevel (Sentry is not served here): the level of a log line or breadcrumb.
package io.sentry;

import android.util.Log;

/**
 * Only three levels here, unlike Sentry's SentryLevel, which also has DEBUG and FATAL.
 */
public enum SentryLevel {
    INFO(Log.INFO),
    WARNING(Log.WARN),
    ERROR(Log.ERROR);

    /** The android.util.Log priority a line of this level is written with. */
    final int priority;

    SentryLevel(int priority) {
        this.priority = priority;
    }
}
