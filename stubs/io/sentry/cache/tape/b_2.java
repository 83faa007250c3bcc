// Stand-in for Sentry's obfuscated io.sentry.cache.tape.b_2 (Sentry is not served here): the object queue
// that keeps nothing, used when no file queue can be had.
package io.sentry.cache.tape;

public final class b_2 {}
