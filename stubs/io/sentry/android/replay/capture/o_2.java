// Stand-in for Sentry's obfuscated session replay capture strategy (Sentry is not served here): l is its
// persisted screen-at-start property.
package io.sentry.android.replay.capture;

import io.sentry.i6_2;
import io.sentry.util.d_2;

import java.util.concurrent.ScheduledExecutorService;

public class o_2 extends c_2 {
    public Property l = new Property(this, q[2]);

    public o_2(i6_2 options, String replayId, d_2<ScheduledExecutorService> executor) {
        super(options, replayId, executor);
    }
}
