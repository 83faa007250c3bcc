// Stand-in for AppMetrica's obfuscated io.appmetrica.analytics.impl.Ve (not usable here): a condition.
package io.appmetrica.analytics.impl;

public interface Ve {
    boolean a();
}
