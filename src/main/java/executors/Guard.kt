/*
 * Serial executor. execute wraps each task and queues it, and starts work only when nothing is
 * active. scheduleNext takes the next wrapper and hands it to the backing executor.
 */
package executors

import app.adapters.TaskDispatcher
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs the tasks given to it one after another on [executor]. */
class Guard(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(TaskDispatcher(this, 12, command))
        // While a task is active, new tasks only queue. The next one starts only when scheduleNext
        // is called again.
        if (active == null) scheduleNext()
    }

    /** Hands the next queued task, if any, to the executor. */
    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
