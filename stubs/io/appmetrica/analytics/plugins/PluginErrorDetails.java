// Stand-in for AppMetrica's io.appmetrica.analytics.plugins.PluginErrorDetails (AppMetrica is not served here).
package io.appmetrica.analytics.plugins;

/** An error reported by a plugin. */
public class PluginErrorDetails {}
