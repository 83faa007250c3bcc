// Stand-in for the obfuscated androidx.biometric.e0_2, an R8-merged Runnable (not served here): mode 14
// runs the captured Kotlin task.
package androidx.biometric;

import kotlin.jvm.functions.Function0;

public final class e0_2 implements Runnable {
    private final int mode;
    private final Object target;

    public e0_2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        ((Function0<?>) target).invoke();
    }
}
