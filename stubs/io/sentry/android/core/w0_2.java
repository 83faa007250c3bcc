// Stand-in for Sentry's obfuscated io.sentry.android.core.w0_2 (Sentry is not served here): the lifecycle
// watcher; a is the start time of the session seen first (0 until one is seen).
package io.sentry.android.core;

import java.util.concurrent.atomic.AtomicLong;

public class w0_2 {
    public final AtomicLong a = new AtomicLong();
}
