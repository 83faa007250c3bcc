/*
 * Events delivered to the host's current connection stage: resets, per-API results, status codes
 * and saved-state restores.
 */
package gapi

import android.os.Bundle
import apis.ApiDescriptor
import connection.ConnectResult

/** What the host's current connection stage is told. */
interface StateListener {
    fun clearAll()
    fun restartSession()
    fun onResult(state: ConnectResult, response: ApiDescriptor, cache: Boolean)
    fun onStatus(error: Int)
    fun onRestore(s: Bundle)
}
