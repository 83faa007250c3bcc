// Stand-in for Sentry's obfuscated io.sentry.m1_2, a transaction (Sentry is not served here); scopes bind it.
package io.sentry;

public class m1_2 {}
