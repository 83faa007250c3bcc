// Stand-in for Sentry's obfuscated io.sentry.q6, a transaction's tracer (Sentry is not served here):
// it keeps its children, its finish options and state, and records the finishes asked of it.
package io.sentry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class q6 {
    /** Told of each finished span. */
    public interface Collector {
        void b(t6_2 span);
    }

    /** Whether a finish was asked for (a) and with which status (b). */
    public static final class FinishStatus {
        public boolean a;
        public Object b;
    }

    /** The idle timeout after which the transaction finishes (g), and whether it waits for its children (f). */
    public static final class Options {
        public Long g;
        public boolean f;
    }

    public Collector q;
    public final FinishStatus f = new FinishStatus();
    public final Options r = new Options();
    public final List<t6_2> c = new CopyOnWriteArrayList<>();
    /** How often the idle finish was scheduled, and the status the tracer finished with. */
    public int finishScheduled;
    public Object finishedWith;

    /** Schedules the finish after the idle timeout. */
    public void m() {
        finishScheduled++;
    }

    /** Finishes the transaction with the status. */
    public void r(Object status, Object timestamp) {
        finishedWith = status;
    }
}
