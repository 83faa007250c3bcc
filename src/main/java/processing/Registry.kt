/*
 * One lock guards stopping, so when stop calls for the same entry race, the first reason is the
 * one kept.
 */
package processing

/** Keeps the listeners told about executed work, and stops started work. */
class Registry {
    val lock = Any()
    val listeners = ArrayList<ExecutionListener>()

    /** Stops the work started under [entry] for [reason]; an entry is stopped only once. */
    fun stop(entry: Entry, reason: Int) {
        synchronized(lock) {
            // A later stop with a different reason leaves the first reason in place.
            if (entry.stopReason == null) entry.stopReason = reason
        }
    }
}
