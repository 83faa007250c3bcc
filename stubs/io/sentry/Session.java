// Stand-in for Sentry's session (Sentry is not served here): c() is the time it started.
package io.sentry;

import java.util.Date;

public class Session {
    private final Date started;

    public Session(Date started) {
        this.started = started;
    }

    public Date c() {
        return started;
    }
}
