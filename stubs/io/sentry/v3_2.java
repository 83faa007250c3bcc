// Stand-in for Sentry's obfuscated io.sentry.v3_2 (Sentry is not served here): a callback given the scope's propagation context.
package io.sentry;

public interface v3_2 {
    void i(androidx.biometric.e_2 context);
}
