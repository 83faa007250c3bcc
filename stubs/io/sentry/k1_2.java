// Stand-in for Sentry's obfuscated io.sentry.k1_2 (a span; Sentry is not served here).
package io.sentry;

public class k1_2 {
    /** Null while the span runs; the finish status afterwards. */
    public String status;
    public long endNanos;

    /** Finishes the span once, with the status and end time given. */
    public void finish(String status, long endNanos) {
        if (this.status == null) {
            this.status = status;
            this.endNanos = endNanos;
        }
    }
}
