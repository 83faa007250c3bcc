// Stand-in for Sentry's io.sentry.ILogger (Sentry is not served here), with its obfuscated log methods.
package io.sentry;

import android.util.Log;

/**
 * Sentry's ILogger also declares isEnabled(level); this stub has no such method, so nothing here
 * filters lines by level.
 */
public interface ILogger {
    void i(SentryLevel level, String message, Throwable throwable);

    void j(SentryLevel level, String message, Object... args);

    void f(SentryLevel level, Throwable throwable, String message, Object... args);

    /** Writes every line to android.util.Log under the tag "Sentry". */
    ILogger LOGCAT = new ILogger() {
        @Override
        public void i(SentryLevel level, String message, Throwable throwable) {
            Log.println(level.priority, "Sentry", message + '\n' + Log.getStackTraceString(throwable));
        }

        @Override
        public void j(SentryLevel level, String message, Object... args) {
            Log.println(level.priority, "Sentry", args.length == 0 ? message : String.format(message, args));
        }

        @Override
        public void f(SentryLevel level, Throwable throwable, String message, Object... args) {
            i(level, args.length == 0 ? message : String.format(message, args), throwable);
        }
    };
}
