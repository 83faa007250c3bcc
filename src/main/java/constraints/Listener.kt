/*
 * Callback handed the new state of a tracked constraint, which may be null.
 */
package constraints

/** Told the new state of a tracked constraint. */
fun interface Listener {
    fun onChanged(state: Any?)
}
