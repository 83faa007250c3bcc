// Stand-in for AppMetrica's obfuscated io.appmetrica.analytics.impl.Ue (not usable here): checks that
// optional dependencies are on the class path.
package io.appmetrica.analytics.impl;

public final class Ue {
    private Ue() {}

    /** True when every named class can be loaded. */
    public static boolean b(String[] classNames) {
        for (String name : classNames) {
            try {
                Class.forName(name, false, Ue.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        }
        return true;
    }
}
