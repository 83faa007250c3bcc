/*
 * Consumer that receives the transaction bound to a scope and, depending on mode, binds target's
 * transaction or clears the bound one.
 */
package dispatch

import io.sentry.a1_2
import io.sentry.android.core.internal.gestures.g_2
import io.sentry.m1_2
import java.util.function.Consumer

/** Given the transaction bound to [scope] (or null), binds or clears it as [mode] says. */
class IndexedAction(
    @JvmField val target: Any?,
    @JvmField val mode: Int,
    @JvmField val scope: Any?,
) : Consumer<Any?> {
    override fun accept(transaction: Any?) {
        // scope must be an a1_2, or every call throws ClassCastException.
        val scope = scope as a1_2
        // Modes other than 3 and 8 leave the scope unchanged.
        when (mode) {
            // The transaction in target is bound only when the scope has none yet.
            3 -> if (transaction == null) scope.transaction = target as m1_2
            // The gesture listener's transaction is cleared from the scope, another one is kept.
            8 -> if (transaction === (target as g_2).activeTransaction) scope.transaction = null
        }
    }
}
