/*
 * Bundles a database file name with a versioned schema callback and hands both to a
 * DatabaseHelperFactory. onCreate builds a new file, and onUpgrade receives the old and new
 * version numbers.
 */
package sqlite

import android.database.sqlite.SQLiteDatabase

/** What an open helper needs: the database file name and the callback that lays out its schema. */
class DatabaseConfiguration(val name: String?, val callback: Callback) {

    /** Creates the schema of [version] in a new file and brings older files up to it. */
    abstract class Callback(@JvmField val version: Int) {
        abstract fun onCreate(db: SQLiteDatabase)

        abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }
}
