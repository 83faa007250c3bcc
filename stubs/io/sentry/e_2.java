// Stand-in for Sentry's obfuscated io.sentry.e_2 (a breadcrumb; Sentry is not served here).
package io.sentry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class e_2 {
    private final Date timestamp;
    /** Level, message, type, category and data. */
    public SentryLevel i;
    public String d;
    public String e;
    public String g;
    public final Map<String, Object> f = new HashMap<>();

    public e_2(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date b() {
        return timestamp;
    }
}
