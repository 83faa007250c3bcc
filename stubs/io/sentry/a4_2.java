// Stand-in for Sentry's obfuscated io.sentry.a4_2 (Sentry is not served here): a callback run on the scope.
package io.sentry;

public interface a4_2 {
    void l(a1_2 scope);
}
