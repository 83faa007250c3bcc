/*
 * A single-method callback given the executed event and a reschedule flag.
 */
package processing

import model.Event

/** Told when the work of an [Event] has been executed. */
fun interface ExecutionListener {
    fun onExecuted(event: Event, needsReschedule: Boolean)
}
