// Stand-in for Yandex MapKit's driving session (not served here): the answer arrives on the main
// thread after the request returns, and cancel drops an answer not yet delivered.
package com.yandex.mapkit.directions.driving;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class DrivingSession {
    public interface DrivingRouteListener {
        void onDrivingRoutes(List<DrivingRoute> routes);

        void onDrivingRoutesError(com.yandex.runtime.Error error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    void deliver(Runnable answer) {
        handler.post(answer);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
