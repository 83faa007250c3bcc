// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

/** An item that reports itself to an sg reporter. */
public class Pa {
    public static void a(sg reporter, Pa item) {
        reporter.reported.add(item);
    }
}
