// Stand-in for Sentry's obfuscated options class io.sentry.i6_2 (Sentry is not served here): it holds values.
package io.sentry;

import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;

public class i6_2 {
    /** Turns breadcrumb data into the JSON text handed to the native scope. */
    public interface Serializer {
        String b(Map<String, Object> data);
    }

    /** c() tells whether the calling thread is the main thread. */
    public interface ThreadChecker {
        boolean c();
    }

    private ILogger logger = ILogger.LOGCAT;
    private Serializer serializer = data -> new JSONObject(data).toString();
    private ThreadChecker threadChecker = () -> Looper.getMainLooper().isCurrentThread();
    private int maxBreadcrumbs = 100;
    private long shutdownTimeoutMillis = 2000;

    public ILogger getLogger() {
        return logger;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public void setSerializer(Serializer serializer) {
        this.serializer = serializer;
    }

    public ThreadChecker getThreadChecker() {
        return threadChecker;
    }

    public void setThreadChecker(ThreadChecker threadChecker) {
        this.threadChecker = threadChecker;
    }

    public int getMaxBreadcrumbs() {
        return maxBreadcrumbs;
    }

    public void setMaxBreadcrumbs(int maxBreadcrumbs) {
        this.maxBreadcrumbs = maxBreadcrumbs;
    }

    public long getShutdownTimeoutMillis() {
        return shutdownTimeoutMillis;
    }

    public void setShutdownTimeoutMillis(long shutdownTimeoutMillis) {
        this.shutdownTimeoutMillis = shutdownTimeoutMillis;
    }
}
