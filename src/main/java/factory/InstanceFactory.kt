/*
 * Single-method factory whose get() may return a new or a shared instance.
 */
package factory

/** Makes (or hands out) an instance on each call. */
fun interface InstanceFactory {
    fun get(): Any?
}
