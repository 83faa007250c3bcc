/*
 * Receives the result, failure status or suspension cause that a connection attempt's parts
 * report.
 */
package gapi

import android.os.Bundle
import connection.ConnectResult

/** Results of a connection attempt as its parts report them. */
interface ConnectionListener {
    fun applyResult(result: ConnectResult)
    fun markFailed(status: Bundle?)
    fun onSuspended(cause: Int)
}
