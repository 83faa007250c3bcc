// Stand-in for Sentry's obfuscated io.sentry.d4_2 (the scopes; Sentry is not served here).
package io.sentry;

public class d4_2 {
    private final i6_2 options;

    public d4_2(i6_2 options) {
        this.options = options;
    }

    /** The options of these scopes. */
    public i6_2 k() {
        return options;
    }
}
