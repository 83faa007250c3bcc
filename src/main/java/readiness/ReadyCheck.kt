/*
 * A single query that reports whether something is ready.
 */
package readiness

interface ReadyCheck {
    fun isReady(): Boolean
}
