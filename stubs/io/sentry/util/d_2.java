// Stand-in for Sentry's obfuscated io.sentry.util.d_2 (Sentry is not served here): makes a value when a LazyEvaluator first needs it.
package io.sentry.util;

public interface d_2<T> {
    T c();
}
