// Stand-in for Yandex MapKit's BackgroundDownloadInitializer (MapKit is not served here).
package com.yandex.mapkit.offline_cache.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts background offline-cache downloads; keeps the jobs it started. */
public class BackgroundDownloadInitializer {
    public final List<BackgroundDownloadJob> started = new CopyOnWriteArrayList<>();
}
