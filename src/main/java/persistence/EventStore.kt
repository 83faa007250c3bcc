/*
 * Writes dropped-event counts into the log_event_dropped table, one row per log source and reason.
 * The database comes from the helper on each call. The clock and the cleanup age are public fields
 * for the code that removes old events.
 */
package persistence

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.holder.EventDatabaseHelper
import metrics.DropReason

/**
 * The SQLite event store on the database that [EventDatabaseHelper] creates (tables events and
 * log_event_dropped), with the clock and the configuration its cleanup reads.
 */
class EventStore(
    @JvmField val clock: Clock,
    @JvmField val config: Config,
    private val schema: EventDatabaseHelper,
) {

    /**
     * Supplies the current time in milliseconds, which event timestamps are compared against.
     */
    fun interface Clock {
        fun getTime(): Long
    }

    /** Events older than [cleanupAgeMillis] are dropped by the cleanup. */
    class Config(@JvmField val cleanupAgeMillis: Long)

    fun getDatabase(): SQLiteDatabase = schema.writableDatabase

    /** Adds [count] to the number of events of [logSource] dropped for [reason]. */
    fun recordDroppedEvents(count: Int, reason: DropReason, logSource: String?) {
        val db = getDatabase()
        // Adds a row with a zero count, so that the UPDATE below has a row to add to. The reason
        // is stored as its ordinal, which DropReason.of turns back into the enum.
        db.execSQL(
            "INSERT OR IGNORE INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, 0)",
            arrayOf<Any?>(logSource, reason.ordinal),
        )
        // Adds count to the existing total. For example, recording 4 for a source that already has
        // 1 leaves 5.
        db.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any?>(count, logSource, reason.ordinal),
        )
    }

    /**
     * Kotlin's use closes the cursor even when the function throws.
     */
    companion object {
        /** Hands [cursor] to [function] and closes it afterwards. */
        @JvmStatic
        fun tryWithCursor(cursor: Cursor, function: (Cursor) -> Any?): Any? = cursor.use(function)
    }
}
