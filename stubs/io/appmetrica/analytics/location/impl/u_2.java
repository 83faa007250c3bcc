// Stand-in for AppMetrica's obfuscated io.appmetrica.analytics.location.impl.u_2 (not usable here): reads
// the last known location of one provider.
package io.appmetrica.analytics.location.impl;

import android.annotation.SuppressLint;
import android.location.LocationManager;

public class u_2 {
    public final String provider;

    public u_2(String provider) {
        this.provider = provider;
    }

    @SuppressLint("MissingPermission")
    public static Object a(u_2 reader, LocationManager manager) {
        return manager.getLastKnownLocation(reader.provider);
    }
}
