/*
 * Completes exactly once under its own monitor, then notifies the listeners registered before
 * completion on the completing thread. A listener added after completion is called at once, on the
 * adding thread.
 */
package tasks

/** A result that arrives later: it completes once, with a value or an exception, and then tells its listeners. */
class PendingTask<T> {
    private val listeners = ArrayList<CompletionListener<T>>()
    var isComplete = false
        private set
    var result: T? = null
        private set
    var exception: Exception? = null
        private set
    val isSuccessful: Boolean
        get() = isComplete && exception == null

    /**
     * When T is nullable the value may be null, so isSuccessful, not result, tells whether the
     * task succeeded.
     */
    fun setResult(value: T) = complete(value, null)

    fun setException(error: Exception) = complete(null, error)

    /** The listener is told at once when the task has already completed. */
    fun addOnCompleteListener(listener: CompletionListener<T>): PendingTask<T> {
        // Registration and completion share the monitor, so every listener is either queued before
        // completion or called directly, and none is missed.
        synchronized(this) {
            if (!isComplete) {
                listeners.add(listener)
                return this
            }
        }
        listener.onComplete(this)
        return this
    }

    private fun complete(value: T?, error: Exception?) {
        synchronized(this) {
            // A second setResult or setException throws IllegalStateException and leaves the first
            // outcome as it was.
            check(!isComplete) { "Task is already complete" }
            result = value
            exception = error
            isComplete = true
        }
        // Listeners run outside the lock; no listener is added to the list once isComplete is
        // true.
        listeners.forEach { it.onComplete(this) }
        listeners.clear()
    }
}
