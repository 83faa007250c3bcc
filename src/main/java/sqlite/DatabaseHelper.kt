/*
 * A closeable handle that opens one database file and returns it writable.
 */
package sqlite

import android.database.sqlite.SQLiteDatabase
import java.io.Closeable

/** Opens one database file on first use, creating or upgrading its schema. */
interface DatabaseHelper : Closeable {
    fun getWritableDatabase(): SQLiteDatabase
}
