// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.idsync.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ID-sync module: keeps the requests it was handed. */
public class q_2 {
    public final List<G> requests = new CopyOnWriteArrayList<>();

    public static void a(q_2 module, G request) {
        module.requests.add(request);
    }
}
