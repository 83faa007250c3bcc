/*
 * Declares the API client, connection-stage and granted-scope types, and the host that holds them
 * together. The host keeps its clients by descriptor. It makes its condition from the lock it is
 * given, so waiting on condition requires holding that lock. state starts as a stage whose begin
 * does nothing.
 */
package gapi

import android.content.Context
import apis.ApiDescriptor
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock

/** One API client of the host. */
interface ApiClient {
    fun connect()
    fun release()
}

/** A stage of the host's connection; begin() runs under the host's lock when it is installed. */
fun interface ClientState {
    fun begin()
}

/** The scopes the host's clients were granted. */
class ScopeRegistry {
    /**
     * Volatile, so a newly assigned scope set is seen by other threads without locking.
     */
    @Volatile var scopes: Set<Any> = emptySet()
}

/**
 * Holds the API clients and the connection state; threads waiting for a state change wait on
 * condition under lock.
 */
class ClientHost(
    val context: Context,
    val lock: Lock,
    val clients: Map<ApiDescriptor, ApiClient>,
    val clientSettings: Any?,
    val apiFlags: Map<ApiDescriptor, Boolean>,
    val availability: Any?,
    val clientBuilder: Any?,
) {
    val condition: Condition = lock.newCondition()
    val registry = ScopeRegistry()
    var state: ClientState = ClientState {}
}
