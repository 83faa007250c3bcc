// Stand-in for Sentry's obfuscated io.sentry.v6 (Sentry is not served here): told when a child span finishes.
package io.sentry;

public interface v6 {
    void d(t6_2 span);
}
