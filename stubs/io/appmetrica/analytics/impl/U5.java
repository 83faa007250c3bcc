// Stand-in for AppMetrica's obfuscated io.appmetrica.analytics.impl.U5 (not usable here): work held back
// until the activation barrier lifts.
package io.appmetrica.analytics.impl;

public final class U5 {
    private Runnable pending;

    public U5(Runnable pending) {
        this.pending = pending;
    }

    /** The barrier has lifted: runs the held-back work, once. */
    public static void a(U5 component) {
        Runnable work;
        synchronized (component) {
            work = component.pending;
            component.pending = null;
        }
        if (work != null) {
            work.run();
        }
    }
}
