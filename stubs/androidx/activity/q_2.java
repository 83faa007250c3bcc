// Stand-in for androidx.activity's obfuscated q_2 (ComponentActivity under R8; its accessor is not served).
package androidx.activity;

import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public class q_2 {
    final ComponentActivity activity;

    public q_2(ComponentActivity activity) {
        this.activity = activity;
    }

    /** Once the activity is created, hands its platform back dispatcher to the given dispatcher. */
    public static void _access$addObserverForBackInvoker(q_2 self, k0_2 dispatcher) {
        self.activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
                dispatcher.invoker = self.activity.getOnBackInvokedDispatcher();
            }
        });
    }
}
