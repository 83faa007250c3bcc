// Stand-in for AppMetrica's FunctionWithThrowable (the served AppMetrica build cannot share the class path here).
package io.appmetrica.analytics.coreapi.internal.backport;

public interface FunctionWithThrowable<T, R> {
    R apply(T input) throws Throwable;
}
