// Stand-in for Yandex MapKit's internal initializer of background offline-cache downloads (not
// served here): there is no offline cache here, so it only records that a job started it.
package com.yandex.mapkit.offline_cache.internal;

public final class BackgroundDownloadInitializer {
    public BackgroundDownloadJob startedBy;
}
