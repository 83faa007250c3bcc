/*
 * Keeps the collected provider values, which stay null until collection happens, beside a mutable
 * list of providers still unresolved.
 */
package app.adapters

import inject.Provider

/**
 * Collects the values of providers. While [values] is null the results are not collected yet,
 * and providers wait unresolved in [pending].
 */
class Collector {
    var values: MutableCollection<Any?>? = null
    val pending: MutableCollection<Provider> = mutableListOf()
}
