/*
 * Wraps a connection status code where only 0 counts as success, with SUCCESS as a shared
 * instance.
 */
package connection

/** Outcome of a connection attempt; code 0 is success. */
class ConnectResult(val code: Int) {
    val isSuccess: Boolean get() = code == 0

    companion object {
        @JvmField val SUCCESS = ConnectResult(0)
    }
}
