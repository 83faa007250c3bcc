// Stand-in for Sentry's lazy value holder (Sentry is not served here): getValue() makes the value once, with its d_2.
package io.sentry.util;

public final class LazyEvaluator<T> {
    private final d_2<T> evaluator;
    private T value;
    private boolean made;

    public LazyEvaluator(d_2<T> evaluator) {
        this.evaluator = evaluator;
    }

    public synchronized T getValue() {
        // A null result is kept here and the d_2 is never called again, unlike Sentry's
        // LazyEvaluator, which evaluates again while the value is null.
        if (!made) {
            value = evaluator.c();
            made = true;
        }
        return value;
    }
}
