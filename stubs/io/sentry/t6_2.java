// Stand-in for Sentry's obfuscated io.sentry.t6_2, a span (Sentry is not served here).
package io.sentry;

import java.util.Date;

public class t6_2 {
    /** Whether the span has finished, and when it ended. */
    public boolean f;
    public Date b;
}
