// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

import io.appmetrica.analytics.plugins.PluginErrorDetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The plugin error reporter: keeps the errors reported to it. */
public class O0 {
    public final List<PluginErrorDetails> errors = new CopyOnWriteArrayList<>();

    public static void a(O0 self, PluginErrorDetails details) {
        self.errors.add(details);
    }
}
