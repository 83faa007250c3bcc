// Stand-in for Sentry's obfuscated scope observer io.sentry.cache.g_2 (Sentry is not served here), which
// persists the scope (breadcrumbs among it) under the options' cache directory.
package io.sentry.cache;

import io.sentry.i6_2;

public class g_2 {
    public final i6_2 a;

    public g_2(i6_2 options) {
        a = options;
    }
}
