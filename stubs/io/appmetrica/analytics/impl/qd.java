// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the items of every list handed to it. */
public class qd {
    public final List<Object> items = new CopyOnWriteArrayList<>();

    public static void a(qd self, List<?> list) {
        self.items.addAll(list);
    }
}
