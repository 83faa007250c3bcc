// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands items to reporters, and keeps the reporters attached to it. */
public class M9 {
    public final List<sg> reporters = new CopyOnWriteArrayList<>();

    public static void a(sg reporter, Ag item) {
        reporter.reported.add(item);
    }

    public static void a(M9 self, sg reporter) {
        self.reporters.add(reporter);
    }
}
