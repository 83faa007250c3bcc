// Stand-in for Sentry's io.sentry.android.core.SentryAndroidOptions (Sentry is not served here).
package io.sentry.android.core;

import io.sentry.SentryFeedbackOptions;
import io.sentry.i6_2;

public class SentryAndroidOptions extends i6_2 {
    private final SentryFeedbackOptions feedbackOptions = new SentryFeedbackOptions();

    public SentryFeedbackOptions getFeedbackOptions() {
        return feedbackOptions;
    }
}
