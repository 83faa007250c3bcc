// Stand-in for androidx.activity's obfuscated k0_2 (OnBackPressedDispatcher under R8; its members are not served).
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public class k0_2 {
    /** The platform dispatcher that back gestures come from, once the activity is created (API 33+). */
    public OnBackInvokedDispatcher invoker;
}
