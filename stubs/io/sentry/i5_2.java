// Stand-in for Sentry's obfuscated io.sentry.i5_2, the same levels as io.sentry.SentryLevel under another name.
package io.sentry;

public final class i5_2 {
    public static final SentryLevel ERROR = SentryLevel.ERROR;
    public static final SentryLevel INFO = SentryLevel.INFO;

    private i5_2() {}
}
