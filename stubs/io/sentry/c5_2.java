// Stand-in for Sentry's obfuscated io.sentry.c5_2 (Sentry is not served here): a value a lazy evaluator hands out as it is.
package io.sentry;

public class c5_2 {}
