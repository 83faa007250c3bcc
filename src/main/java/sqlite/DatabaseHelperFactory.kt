/*
 * Turns a DatabaseConfiguration into the helper that opens its file.
 */
package sqlite

/** Makes the open helper for a configuration. */
interface DatabaseHelperFactory {
    fun create(configuration: DatabaseConfiguration): DatabaseHelper
}
