// Stand-in for Sentry's obfuscated io.sentry.android.core.j1_2 (Sentry is not served here): told when the device is shaken.
package io.sentry.android.core;

public interface j1_2 {
    void b();
}
