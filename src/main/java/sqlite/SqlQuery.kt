/*
 * Supplies the SQL text and binds its arguments onto a compiled SqlProgram.
 */
package sqlite

/** A query's SQL text and the step that binds its arguments to the compiled program. */
interface SqlQuery {
    fun getQuery(): String
    fun onAttach(s: SqlProgram)
}
