/*
 * Holds the stop reason of started work; it stays null until the work is stopped.
 */
package processing

/** The token of one start of a piece of work; [stopReason] is set once it is stopped. */
class Entry {
    @Volatile
    var stopReason: Int? = null
        internal set
}
