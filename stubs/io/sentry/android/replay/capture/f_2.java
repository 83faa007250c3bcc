// Stand-in for Sentry's obfuscated buffering replay capture strategy (Sentry is not served here).
package io.sentry.android.replay.capture;

import io.sentry.i6_2;
import io.sentry.util.d_2;

import java.util.concurrent.ScheduledExecutorService;

public class f_2 extends c_2 {
    public f_2(i6_2 options, String replayId, d_2<ScheduledExecutorService> executor) {
        super(options, replayId, executor);
    }
}
