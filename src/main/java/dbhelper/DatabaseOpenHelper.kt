/*
 * Adapts the framework SQLiteOpenHelper to the DatabaseHelper interface. The inner helper opens
 * the file at file.path with the callback's version, and forwards create and upgrade to the
 * callback. getWritableDatabase is the only entry that can delete the file and retry.
 */
package dbhelper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import sqlite.DatabaseConfiguration
import sqlite.DatabaseHelper
import java.io.File

/**
 * A framework SQLite open helper for the database [name], kept in the no-backup directory when
 * [useNoBackupDirectory] is set. With [allowDataLossOnRecovery], a file that cannot be opened is
 * deleted and created anew.
 */
class DatabaseOpenHelper(
    context: Context,
    name: String,
    callback: DatabaseConfiguration.Callback,
    useNoBackupDirectory: Boolean,
    private val allowDataLossOnRecovery: Boolean,
) : DatabaseHelper {
    /**
     * With the flag off, getDatabasePath gives the app's usual databases location for name.
     */
    @JvmField val file: File = if (useNoBackupDirectory) File(context.noBackupFilesDir, name) else context.getDatabasePath(name)

    /**
     * The full path, not the bare name, goes to SQLiteOpenHelper, so the database opens at file
     * even in the no-backup directory.
     */
    private val helper = object : SQLiteOpenHelper(context, file.path, null, callback.version) {
        override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            callback.onUpgrade(db, oldVersion, newVersion)
    }

    override fun getWritableDatabase(): SQLiteDatabase =
        try {
            helper.writableDatabase
        } catch (e: SQLiteException) {
            // Without the flag, the open error reaches the caller and the file is kept.
            if (!allowDataLossOnRecovery) throw e
            // deleteDatabase also removes the journal and WAL files beside the main file. The
            // second open then creates the database through onCreate, and if that open fails too,
            // its exception is thrown.
            SQLiteDatabase.deleteDatabase(file)
            helper.writableDatabase
        }

    override fun close() = helper.close()
}
