// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the Y values handed to it. */
public class Ub {
    public final List<Y> received = new CopyOnWriteArrayList<>();

    public static void a(Ub self, Y value) {
        self.received.add(value);
    }
}
