// Stand-in for Sentry's obfuscated cache strategy io.sentry.cache.c_2 (Sentry is not served here): it keeps its options.
package io.sentry.cache;

import io.sentry.i6_2;

public class c_2 {
    public final i6_2 a_3;

    public c_2(i6_2 options) {
        a_3 = options;
    }
}
