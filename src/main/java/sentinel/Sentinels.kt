/*
 * Holds the one NULL marker object that AtomicState stores in place of null.
 */
package sentinel

object Sentinels {
    /** Stored where a field cannot hold null, so a null value and an unset slot stay apart. */
    @JvmField val NULL: Any = object : Any() {
        override fun toString() = "NULL"
    }
}
