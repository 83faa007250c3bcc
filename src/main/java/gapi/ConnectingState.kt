/*
 * Connection stage whose begin asks each client in the host's map to connect, one after another on
 * the calling thread.
 */
package gapi

import android.content.Context
import apis.ApiDescriptor
import java.util.concurrent.locks.Lock

/** The state in which the host connects its clients with the given settings. */
class ConnectingState(
    val host: ClientHost,
    val clientSettings: Any?,
    val apiFlags: Map<ApiDescriptor, Boolean>,
    val availability: Any?,
    val clientBuilder: Any?,
    val lock: Lock,
    val context: Context,
) : ClientState {
    override fun begin() {
        for (client in host.clients.values) {
            client.connect()
        }
    }
}
