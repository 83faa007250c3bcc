// Stand-in for Sentry's obfuscated io.sentry.g1_2 (its executor service; Sentry is not served here).
package io.sentry;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class g1_2 {
    private final ScheduledExecutorService executor;

    public g1_2(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /** Shuts the executor down, waiting up to the timeout for running tasks before interrupting them. */
    public void a(long timeoutMillis) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
