// Stand-in for the obfuscated io.sentry.config.a_2, into which R8 merged the transport's logging (not served here).
package io.sentry.config;

import android.util.Log;

public final class a_2 {
    private a_2() {}

    /** Logs an error under "TRuntime." + tag. */
    public static void s(String tag, String message, Throwable error) {
        Log.e("TRuntime." + tag, message, error);
    }

    /** Logs a debug line under "TRuntime." + tag, formatting one argument into the message. */
    public static void o(String tag, String format, Object arg) {
        Log.d("TRuntime." + tag, String.format(format, arg));
    }
}
