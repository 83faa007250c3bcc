// Stand-in for an obfuscated AppMetrica internal (the served AAR has other members under this name).
package io.appmetrica.analytics.idsync.impl;

/** An ID-sync request. */
public class G {}
