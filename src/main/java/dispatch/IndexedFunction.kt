/*
 * Reads every row of a log_event_dropped cursor into the builder and returns the built metrics.
 * The first row of a log source appends a LogSourceMetrics and records its index in sources, so
 * later rows of that source update the same entry.
 */
package dispatch

import android.database.Cursor
import metrics.DropReason
import metrics.LogSourceMetrics
import metricsbuilder.MetricsBuilder
import persistence.EventStore

/**
 * The cursor function that turns the rows (log_source, reason, events_dropped_count) of [store]'s
 * log_event_dropped table into client metrics: [sources] maps each log source to its entry in the
 * builder's source metrics. Mode 9 is the only one.
 */
class IndexedFunction(
    @JvmField val store: EventStore,
    private val sources: HashMap<String, Int>,
    private val builder: MetricsBuilder,
    @JvmField val mode: Int,
) : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? {
        // Reading starts from the cursor's current position, so the cursor must be before its
        // first row for every row to be read.
        while (cursor.moveToNext()) {
            val source = cursor.getString(0)
            // Example: rows (a,1,5), (b,1,2), (a,2,3) map a to 0 and b to 1, and entry 0 then
            // holds counts for reasons 1 and 2.
            val index = sources.getOrPut(source) {
                builder.sourceMetrics.add(LogSourceMetrics(source))
                builder.sourceMetrics.size - 1
            }
            (builder.sourceMetrics[index] as LogSourceMetrics).dropped[DropReason.of(cursor.getInt(1))] = cursor.getLong(2)
        }
        return builder.build()
    }
}
