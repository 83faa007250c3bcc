// Stand-in for Sentry's io.sentry.SentryFeedbackOptions (Sentry is not served here).
package io.sentry;

public class SentryFeedbackOptions {
    /** Runs when the feedback form closes. */
    public Runnable h;
}
