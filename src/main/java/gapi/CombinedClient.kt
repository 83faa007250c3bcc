/*
 * Keeps the latest connection result of a client and reports it to the callbacks on request.
 * updateConnection reports only while a result is stored. handleSuspension clears the result, so a
 * following updateConnection reports nothing until a new result is set.
 */
package gapi

import connection.ConnectResult
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** Told when the client's connection comes up, fails or is suspended. */
interface ConnectionCallbacks {
    fun onConnected()
    fun onConnectionFailed(result: ConnectResult)
    fun onConnectionSuspended(cause: Int)
}

/** A client whose connection follows the last result its parts reported. */
class CombinedClient(val callbacks: ConnectionCallbacks) {
    val lock: Lock = ReentrantLock()
    var result: ConnectResult? = null
    var suspendPending = false

    companion object {
        /** Reports the stored result to the callbacks; nothing while no result is known. */
        @JvmStatic
        fun updateConnection(client: CombinedClient) {
            val result = client.result ?: return
            // Code 0 calls onConnected; any other code, for example 7, calls onConnectionFailed
            // with that result.
            if (result.isSuccess) client.callbacks.onConnected() else client.callbacks.onConnectionFailed(result)
        }

        /** The connection is down: the stored result no longer holds. */
        @JvmStatic
        fun handleSuspension(client: CombinedClient, @Suppress("UNUSED_PARAMETER") cause: Int) {
            client.result = null
        }
    }
}
