// Stand-in for Sentry's obfuscated io.sentry.android.core.q1_2 (the user feedback dialog; Sentry is not
// served here).
package io.sentry.android.core;

import android.app.Activity;
import android.app.Dialog;

public class q1_2 extends Dialog {
    public q1_2(Activity activity) {
        super(activity);
    }
}
