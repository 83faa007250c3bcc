// Stand-in for Sentry's obfuscated io.sentry.android.core.internal.util.q_2 (the frame metrics collector;
// Sentry is not served here).
package io.sentry.android.core.internal.util;

import android.view.Choreographer;

public class q_2 {
    /** The Choreographer that frame callbacks are posted to, once fetched. */
    public Choreographer j;
}
