/*
 * Maps a stored reason number to its enum value, and any number outside the constants (such as -1
 * or 5) to REASON_UNKNOWN.
 */
package metrics

/** Why events were dropped; the ordinal is the number stored in log_event_dropped.reason. */
enum class DropReason {
    REASON_UNKNOWN,
    MESSAGE_TOO_OLD;

    companion object {
        @JvmStatic
        fun of(number: Int): DropReason = entries.getOrElse(number) { REASON_UNKNOWN }
    }
}
