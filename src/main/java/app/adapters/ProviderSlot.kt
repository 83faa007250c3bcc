/*
 * Holds a provider that is set later, starting from a placeholder whose get() returns null, with
 * an optional handler.
 */
package app.adapters

import inject.Provider

/**
 * A slot for a provider that arrives later: it holds [EMPTY_PROVIDER] until one is set, and
 * [handler] is waiting for that moment.
 */
class ProviderSlot {
    /**
     * Volatile, so a provider set on one thread is seen by readers on another thread.
     */
    @Volatile
    var provider: Provider = EMPTY_PROVIDER
    var handler: ((Provider) -> Unit)? = null

    companion object {
        /** Stands in until a real provider is set; it yields nothing. */
        @JvmField
        val EMPTY_PROVIDER = Provider { null }
    }
}
