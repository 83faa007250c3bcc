/*
 * A callback given the completed PendingTask itself, from which it reads the result or exception.
 */
package tasks

/** Told once a [PendingTask] has completed. */
fun interface CompletionListener<T> {
    fun onComplete(result: PendingTask<T>)
}
