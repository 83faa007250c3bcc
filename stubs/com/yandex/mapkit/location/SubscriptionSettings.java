// Stand-in for Yandex MapKit's location subscription settings (not served here).
package com.yandex.mapkit.location;

public final class SubscriptionSettings {
    public final UseInBackground useInBackground;
    public final Purpose purpose;

    public SubscriptionSettings(UseInBackground useInBackground, Purpose purpose) {
        this.useInBackground = useInBackground;
        this.purpose = purpose;
    }
}
