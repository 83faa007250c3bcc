// Stand-in for Sentry's io.sentry.android.core.FeedbackShakeIntegration (Sentry is not served here),
// with its obfuscated fields; the shake handling itself lives in app.adapters' dispatchers.
package io.sentry.android.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class FeedbackShakeIntegration {
    /** The options whose feedback form is shown. */
    public SentryAndroidOptions c;
    /** The activity currently in front, if any. */
    public WeakReference<Activity> d;
    /** True while a feedback dialog is showing. */
    public boolean e;
    /** The form-close callback that was set before the dialog took it over. */
    public Runnable f;

    public FeedbackShakeIntegration(SentryAndroidOptions options) {
        c = options;
    }
}
