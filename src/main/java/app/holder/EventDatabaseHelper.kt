/*
 * Creates the two event-store tables on first open, and on an upgrade drops both and creates them
 * again empty.
 */
package app.holder

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The event store's database: queued events per transport with their time, and the counts of
 * events dropped per log source and reason.
 */
class EventDatabaseHelper(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {

    companion object {
        const val schemaVersion: Int = 1
    }

    override fun onCreate(db: SQLiteDatabase) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, and
        // payload may be null.
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, " +
                "timestamp_ms INTEGER NOT NULL, payload BLOB)"
        )
        // The composite key allows one counter row per source and reason, so a second plain insert
        // of the same pair fails instead of adding a row.
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
        )
    }

    // Queued events are a cache: an older layout is dropped and built afresh.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Both tables must be gone before onCreate runs, because its CREATE TABLE statements have
        // no IF NOT EXISTS and would fail on a table that still exists.
        db.execSQL("DROP TABLE IF EXISTS events")
        db.execSQL("DROP TABLE IF EXISTS log_event_dropped")
        onCreate(db)
    }
}
