// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A reporter: keeps what is reported to it, in order. */
public class sg {
    public final List<Object> reported = new CopyOnWriteArrayList<>();
}
