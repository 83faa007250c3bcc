// Stand-in for Yandex MapKit's internal background download job (not served here). Its static
// a(job, initializer) is the job's posted step that hands the job to the initializer.
package com.yandex.mapkit.offline_cache.internal;

public final class BackgroundDownloadJob {
    public static void a(BackgroundDownloadJob job, BackgroundDownloadInitializer initializer) {
        initializer.startedBy = job;
    }
}
