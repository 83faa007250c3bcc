// Stand-in for Sentry NDK's obfuscated io.sentry.android.ndk.e_2 (the NDK scope observer; not served here).
package io.sentry.android.ndk;

import io.sentry.i6_2;

public class e_2 {
    public final i6_2 a;

    public e_2(i6_2 options) {
        a = options;
    }
}
