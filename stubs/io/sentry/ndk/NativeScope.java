// Stand-in for Sentry NDK's io.sentry.ndk.NativeScope (its native library is not served here): the native
// scope keeps the breadcrumbs handed to it.
package io.sentry.ndk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeScope {
    /** Each breadcrumb as {level, message, category, type, timestamp, data}. */
    public static final List<String[]> breadcrumbs = new CopyOnWriteArrayList<>();

    private NativeScope() {}

    /**
     * This stub only appends to breadcrumbs, unlike Sentry NDK's NativeScope, which hands the
     * breadcrumb to native code.
     */
    public static void nativeAddBreadcrumb(
            String level, String message, String category, String type, String timestamp, String data) {
        breadcrumbs.add(new String[] {level, message, category, type, timestamp, data});
    }
}
