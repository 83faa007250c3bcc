/*
 * Packs one tag and one untyped value into a single object that can stand in for many callback and
 * provider interfaces. Each interface method casts value to the type it expects, so only the
 * methods that match what the constructor stored can be called; any other call fails with a
 * ClassCastException. The constructors build or store the value: a content info, a view
 * controller, a query string, an atomic status cell or weak set, a delegate chain, or shared
 * preferences. After construction, tag is read only by toString. The locking methods hold the
 * host's or client's lock for their whole update and release it in finally.
 */
package app.holder

import app.adapters.MissingBranchException

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.webkit.JsResult

import androidx.emoji2.text.o_2

import apis.ApiDescriptor

import connection.ConnectResult

import delegates.TaggedDelegate

import factory.InstanceFactory

import gapi.ClientHost
import gapi.CombinedClient
import gapi.ConnectingState
import gapi.ConnectionListener
import gapi.StateListener

import inject.ValueSource

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap

import lazyinit.Memoizer

import org.apache.cordova.f0_2

import providers.SharedProvider

import readiness.ReadyCheck

import sentinel.Sentinels

import sheet.BottomSheetDialog
import sheet.InsetsCallback

import sqlite.SqlProgram
import sqlite.SqlQuery

import stateflow.AtomicState

import status.EmptyStatus
import status.FinalStatus
import status.RankedStatus
import status.ResetStatus
import status.Status

import store.StoreBinding

import viewcompat.ContentInfoSource
import viewcompat.ViewControllerApi30
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class TaggedHolder : InstanceFactory , ContentInfoSource , SqlQuery, f0_2, ConnectionListener, StateListener, OnApplyWindowInsetsListener, ReadyCheck {
    /**
     * Either a companion constant or any int the caller passes to the generic or context
     * constructor.
     */
    val tag : Int
    val value : Any?

    companion object
    {
        // The only tag that toString handles specially.
        const val USE_CONTENT_INFO : Int = 2
        const val USE_VISIBILITY : Int = 3
        const val USE_TEXT : Int = 4
        // The context constructor builds the delegate chain only for this id; any other id opens
        // shared preferences.
        const val USE_COMMON_HANDLER : Int = 10
        // The flag constructor builds a synchronized weak-key set only for this flag; any other
        // flag gets an AtomicState that starts at EmptyStatus.
        const val USE_DEFERRED : Int = 16

        // Joins two keys with the |T| separator and the |* end marker
        @JvmStatic
        fun combineKeys(firstKey: String, secondKey: String): String {
            // For example, keys "a" and "b" give "a|T|b|*".
            return "$firstKey|T|$secondKey|*"
        }
    }

    /**
     * Reports ready whatever the value holds.
     */
    override fun isReady(): Boolean {
        return true
    }

    override fun getQuery(): String {
        return value as String
    }
    /**
     * Releases every client in the host's map before replacing the registry's scopes with an empty
     * set.
     */
    override fun clearAll() {
        val host = value as ClientHost
        for (client in host.clients.values) {
            client.release()
        }
        host.registry.scopes = Collections.emptySet<Any>()
    }

    /**
     * Swaps in a new ConnectingState built from the host's own settings, starts it, and wakes
     * every thread waiting on the host condition. signalAll must run while the lock is held, which
     * the try block ensures.
     */
    override fun restartSession() {
        val host = value as ClientHost
        host.lock.lock()
        try {
            host.state = ConnectingState(
                host, host.clientSettings, host.apiFlags, host.availability,
                host.clientBuilder, host.lock, host.context
            )
            host.state.begin()
            host.condition.signalAll()
        } finally {
            host.lock.unlock()
        }
    }

    /**
     * Stores the result and recomputes the connection under the client lock, so updateConnection
     * sees this result.
     */
    override fun applyResult(result: ConnectResult) {
        val client = value as CombinedClient
        client.lock.lock()
        try {
            client.result = result
            CombinedClient.updateConnection(client)
        } finally {
            client.lock.unlock()
        }
    }
    override fun markFailed(status: Bundle?){
        val client = value as CombinedClient
        client.lock.lock()
        try {
            client.result = ConnectResult.SUCCESS
            CombinedClient.updateConnection(client)
        } finally {
            client.lock.unlock()
        }
    }

    override fun onResult(
        state: ConnectResult,
        response: ApiDescriptor,
        cache: Boolean
    ) {
    }

    override fun onStatus(error: Int) {
    }


    /**
     * Confirms the dialog when confirm is true and cancels it otherwise; message is not used.
     */
    override fun resolveDialog(message: String, confirm: Boolean ) {
        val result = value as JsResult
        if (confirm) result.confirm() else result.cancel()
    }

    /**
     * Removes the previous insets callback before building a new one from the current insets and
     * the dialog window, so one callback per dialog stays registered, and the contains check stops
     * duplicates. The insets are returned unchanged, so they are not consumed.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val dialog = value as BottomSheetDialog
        val previous = dialog.insetsCallback
        if (previous != null) {
            dialog.behavior.Y.remove(previous)
        }
        dialog.insetsCallback = InsetsCallback(dialog.bottomSheet, insets).also {
            it.setWindow(dialog.window)
        }
        val callbacks = dialog.behavior.Y
        val added = dialog.insetsCallback
        if (!callbacks.contains(added)) {
            callbacks.add(added)
        }
        return insets
    }


    /**
     * The cell never holds a real null, because updateState writes the sentinel in its place.
     */
    fun getState() : Status?{
        val cell = value as AtomicState
        val state = AtomicState.VALUE.get(cell)
        // the sentinel stands for a null state
        return if (state===Sentinels.NULL){
            null
        } else {
            state as Status?
        }
    }

    /**
     * Merges newState into the cell. A reset or empty status is replaced outright. A ranked status
     * is replaced only by a strictly higher level: current level 2 with new level 3 gives the new
     * status, while 3 against 3 keeps the current one. A final status never changes, and a null or
     * any other status throws.
     */
    fun updateState(newState:Status){
        val cell = value as AtomicState
        var expected : Any?
        var update : Any?
        // retries the compare-and-set until no other writer got in between
        do {
            update = Sentinels.NULL
            expected = AtomicState.VALUE.get(cell)
            if (expected === update) {
                expected = null
            }
            val current = expected as Status?
            val updated: Status? = when {
                current is ResetStatus || current == EmptyStatus.INSTANCE -> newState
                current is RankedStatus -> if (newState.level > current.level) newState else current
                current is FinalStatus -> current
                else -> throw MissingBranchException()
            }
            // Restores the sentinel so that compareAndSet compares against the exact object read
            // from the cell.
            if (expected == null) {
                expected = update
            }
            // Every branch that does not throw yields a non-null status, so the sentinel default
            // is always replaced here.
            if (updated != null) {
                update = updated
            }
        } while (!cell.compareAndSet(expected, update))
    }

    /**
     * All ContentInfo accessors cast value, so they only work when a ContentInfo was stored.
     */
    override fun getContentInfo(): ContentInfo {
        return value as ContentInfo
    }

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun getSource(): Int {
        return (value as ContentInfo).source
    }

    override fun getClip(): ClipData {
        return (value as ContentInfo).clip
    }
    override fun onAttach(s: SqlProgram){
    }
    override fun onRestore(s: Bundle){

    }

    /**
     * Calls alternate. The first marks a suspension as pending and notifies the callbacks; the
     * next clears the flag and hands the cause to handleSuspension. Both paths run under the
     * client lock.
     */
    override fun onSuspended(cause: Int) {
        val client = value as CombinedClient

        client.lock.lock()
        try {
            if (client.suspendPending) {
                client.suspendPending = false
                CombinedClient.handleSuspension(client, cause)
            } else {
                client.suspendPending = true
                // notify callbacks
                client.callbacks.onConnectionSuspended(cause)
            }
        } finally {
            client.lock.unlock()
        }
    }

    /**
     * Builds a new database helper on every call, from the source's context, a fixed database name
     * and the helper's schema version.
     */
    override fun get(): Any {
        val source = value as ValueSource
        return EventDatabaseHelper(source.get() as Context,"com.google.android.datatransport.events",EventDatabaseHelper.schemaVersion)
    }


    /**
     * Stores any tag and value; the value must match the methods that will later be called.
     */
    constructor(
         tag: Int, value: Any?) {
        this.tag = tag
        this.value = value
    }
    /**
     * Any tag other than content info falls back to the default identity string.
     */
    override fun toString() = when (tag){
        USE_CONTENT_INFO ->"ContentInfoCompat{${getContentInfo()}}"
        else -> super.toString()
    }

    constructor(
        flag: Int) {
        this.tag = flag
        this.value = when (flag) {
            // Weak keys let entries drop out once nothing else references them, and the
            // synchronized wrapper serializes access.
            USE_DEFERRED -> Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))
            else -> AtomicState(EmptyStatus.INSTANCE)
        }
    }
    constructor(
        listener: View) {
        this.tag = USE_VISIBILITY
        // On API 30 and later a ViewControllerApi30 is built and given the view; older versions
        // use the delegate.
        this.value = if (Build.VERSION.SDK_INT >= 30) {
            ViewControllerApi30(12, listener).also {
                it.view = listener
            }
        } else{
            TaggedDelegate(12,listener)
        }
    }

    constructor(
        query : String)
    {
        tag = USE_TEXT
        value = query
    }

    /**
     * USE_COMMON_HANDLER wraps a store and a shared provider in Memoizer layers. Every other id
     * opens private shared preferences and, if it is the one to create the no-backup marker file,
     * clears them when they already hold data.
     */
    constructor(
        context: Context, id: Int) {
        tag = id
        when (id) {
            USE_COMMON_HANDLER -> {
                val store = o_2(context, false)
                val handler = Memoizer.of(SharedProvider.INSTANCE)
                val binding = Memoizer.of(StoreBinding(store,handler))
                value = Memoizer.of(TaggedDelegate(20,binding))
            }
            else -> {

                value =   context.getSharedPreferences(
                    "com.google.android.gms.appid",
                    Context.MODE_PRIVATE
                )
                val backupFlag = File(
                        context.noBackupFilesDir,
                        "com.google.android.gms.appid-no-backup"
                    )
                if (!backupFlag.exists()) {
                    try {
                        // createNewFile returns false when the file already exists, so only the
                        // call that creates the marker checks and clears the preferences.
                        if (backupFlag.createNewFile()) {
                            // A fresh marker file with stored state means the state came back from a backup
                            val empty: Boolean
                            synchronized(this) {
                                empty = (value as SharedPreferences).all.isEmpty()
                            }
                            if (!empty) {
                                Log.i(
                                    "FirebaseMessaging",
                                    "App restored, clearing state"
                                )
                                // commit writes synchronously, so the cleared state is stored
                                // before construction finishes.
                                synchronized(this) {
                                    (value as SharedPreferences).edit().clear().commit()
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // A failure to create the marker is only logged at debug level, and the
                        // preferences are kept as they are.
                        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                            Log.d(
                                "FirebaseMessaging",
                                "Error creating file in no backup dir: "+e.message
                            )
                        }
                    }
                }
            }
        }
    }

    constructor(
        info: ContentInfo) {
        this.tag = USE_CONTENT_INFO
        this.value = info
    }
}
