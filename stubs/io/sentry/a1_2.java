// Stand-in for Sentry's obfuscated io.sentry.a1_2, the scope (Sentry is not served here): it holds the
// transaction, session, replay id, screen and propagation context that the scope callbacks read and set.
package io.sentry;

import androidx.biometric.e_2;

import java.util.function.Consumer;

public class a1_2 {
    /** The transaction bound to the scope, if any. */
    public m1_2 transaction;
    public Session session;
    public String replayId;
    public String screen;
    public e_2 propagationContext = new e_2(17);

    /** Hands the bound transaction (or null) to the callback. */
    public void L(Consumer<Object> callback) {
        callback.accept(transaction);
    }

    /** A copy holding the same values. */
    @Override
    public a1_2 clone() {
        a1_2 copy = new a1_2();
        copy.transaction = transaction;
        copy.session = session;
        copy.replayId = replayId;
        copy.screen = screen;
        copy.propagationContext = propagationContext;
        return copy;
    }

    /** The current session. */
    public Session w() {
        return session;
    }

    /** Sets the replay id. */
    public void j(String replayId) {
        this.replayId = replayId;
    }

    /** The screen (activity class name) in front. */
    public String K() {
        return screen;
    }

    /** Sets the propagation context. */
    public void s(e_2 context) {
        propagationContext = context;
    }
}
