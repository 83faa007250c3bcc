// Stand-in for Yandex MapKit's BackgroundDownloadJob with its obfuscated static a (MapKit is not served here).
package com.yandex.mapkit.offline_cache.internal;

/** A background offline-cache download job. */
public class BackgroundDownloadJob {
    /** Starts the job's downloads through the initializer. */
    public static void a(BackgroundDownloadJob job, BackgroundDownloadInitializer initializer) {
        initializer.started.add(job);
    }
}
