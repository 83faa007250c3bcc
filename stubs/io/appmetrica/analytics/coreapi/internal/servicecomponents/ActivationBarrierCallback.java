// Stand-in for AppMetrica's ActivationBarrierCallback (the served AppMetrica build cannot share the class path here).
package io.appmetrica.analytics.coreapi.internal.servicecomponents;

public interface ActivationBarrierCallback {
    void onWaitFinished();
}
