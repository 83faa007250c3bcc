// Stand-in for Sentry's obfuscated gesture listener io.sentry.android.core.internal.gestures.g_2
// (Sentry is not served here): it remembers the transaction its last gesture started.
package io.sentry.android.core.internal.gestures;

import io.sentry.m1_2;

public class g_2 {
    public m1_2 activeTransaction;
}
