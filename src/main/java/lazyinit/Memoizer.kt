/*
 * Wraps a factory so that its get runs only once. With double-checked locking on made, the first
 * caller runs source under the monitor, and later callers read instance without locking.
 */
package lazyinit

import factory.InstanceFactory

/** Asks its source once, on the first get(), and hands out that same instance afterwards. */
class Memoizer private constructor(private var source: InstanceFactory?) : InstanceFactory {
    @Volatile private var instance: Any? = null
    @Volatile private var made = false

    override fun get(): Any? {
        if (!made) synchronized(this) {
            if (!made) {
                instance = source!!.get()
                // made is written after instance, so a thread that sees made as true also sees the
                // instance.
                made = true
                source = null
            }
        }
        return instance
    }

    companion object {
        @JvmStatic
        fun of(source: InstanceFactory): InstanceFactory = source as? Memoizer ?: Memoizer(source)
    }
}
