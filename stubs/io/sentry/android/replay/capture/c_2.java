// Stand-in for Sentry's obfuscated replay capture strategy io.sentry.android.replay.capture.c_2 (Sentry
// is not served here): its options (a), its lazily made executor (e) and its replay id (h()).
package io.sentry.android.replay.capture;

import io.sentry.i6_2;
import io.sentry.util.LazyEvaluator;
import io.sentry.util.d_2;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class c_2 {
    /** The names of the strategy's persisted properties. */
    public static final String[] q = {"isTerminating", "currentReplayId", "screenAtStart"};

    /** A persisted property: its value (b), its strategy (c) and its name (d). */
    public static final class Property {
        public final AtomicReference<String> b = new AtomicReference<>();
        public final c_2 c;
        public final String d;

        public Property(c_2 strategy, String name) {
            c = strategy;
            d = name;
        }
    }

    public final i6_2 a;
    public final LazyEvaluator<ScheduledExecutorService> e;
    private final String replayId;

    public c_2(i6_2 options, String replayId, d_2<ScheduledExecutorService> executor) {
        a = options;
        this.replayId = replayId;
        e = new LazyEvaluator<>(executor);
    }

    /** The id of the replay being captured. */
    public String h() {
        return replayId;
    }
}
