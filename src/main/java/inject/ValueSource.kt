/*
 * Function interface whose get() supplies a value, possibly null, when asked.
 */
package inject

/** Supplies a value when asked. */
fun interface ValueSource {
    fun get(): Any?
}
