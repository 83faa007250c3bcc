/*
 * One result-returning step that a caller runs while holding its guard.
 */
package sync

/** Work run under the store's guard, all at once or not at all. */
fun interface CriticalSection<T> {
    fun execute(): T
}
