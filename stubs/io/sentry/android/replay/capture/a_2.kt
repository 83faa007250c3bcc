// Stand-in for Sentry's obfuscated io.sentry.android.replay.capture.a_2 (Sentry is not served here): the
// task that persists a changed replay property into the replay cache (mode 3).
package io.sentry.android.replay.capture

import java.util.concurrent.ConcurrentHashMap

class a_2(
    @JvmField val oldValue: Any?,
    @JvmField val newValue: String?,
    @JvmField val propertyName: String?,
    @JvmField val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // A null value removes the property; a property without a name cannot be stored.
        if (newValue == null) persisted.remove(propertyName!!) else persisted[propertyName!!] = newValue
    }

    companion object {
        /** The replay cache's persisted property values. */
        @JvmField
        val persisted = ConcurrentHashMap<String, String>()
    }
}
