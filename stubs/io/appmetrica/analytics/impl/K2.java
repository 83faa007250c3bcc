// Stand-in for AppMetrica's obfuscated io.appmetrica.analytics.impl.K2 (not usable here).
package io.appmetrica.analytics.impl;

import android.app.usage.UsageStatsManager;

public final class K2 {
    private K2() {}

    /** The app's standby bucket. */
    public static Object b(s2_2 reader, UsageStatsManager manager) {
        return manager.getAppStandbyBucket();
    }
}
