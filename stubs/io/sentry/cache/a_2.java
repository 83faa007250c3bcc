// Stand-in for Sentry's obfuscated cache helper io.sentry.cache.a_2 (Sentry is not served here).
package io.sentry.cache;

import io.sentry.i6_2;

import java.io.File;

public final class a_2 {
    private a_2() {}

    /** The named directory under the options' cache directory, created if needed; null when no cache directory is set. */
    public static File b(i6_2 options, String name) {
        String root = options.getCacheDirPath();
        if (root == null) {
            return null;
        }
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }
}
