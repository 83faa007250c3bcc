// Stand-in for AppMetrica's obfuscated io.appmetrica.analytics.impl.s2_2 (not usable here): the app's
// standby-bucket reader.
package io.appmetrica.analytics.impl;

public class s2_2 {}
