// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.impl;

/** An item reported to an sg reporter through M9. */
public class Ag {}
