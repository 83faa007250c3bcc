/*
 * Checks that TaggedHolder picks its behaviour from the constructor's kind number and the type of
 * the value it wraps. A wrapped ContentInfo is exposed through accessors, and a client host is
 * cleared or restarted. A combined client takes results and suspensions, a JsResult is confirmed
 * or cancelled, and a bottom sheet gets a new insets callback. A status slot accepts or refuses
 * updates, a provider opens an event database, and a Context either yields a cached instance or
 * clears stored preferences once. Each test builds its own holder, so the tests share nothing but
 * the application context.
 */
package app.holder

import android.content.ClipData
import android.content.Context
import android.os.Looper
import android.view.ContentInfo
import android.view.View
import android.webkit.JsResult
import androidx.core.view.WindowInsetsCompat
import androidx.emoji2.text.o_2
import org.robolectric.RuntimeEnvironment
import app.adapters.MissingBranchException
import connection.ConnectResult
import factory.InstanceFactory
import gapi.*
import inject.ValueSource
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import sheet.BottomSheetDialog
import stateflow.AtomicState
import status.*

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    // Robolectric's application, used wherever a holder or view needs a real Context.
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun contentInfoAndQueryKinds() {
        val clip = ClipData.newPlainText("l", "x")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        // A holder built on a ContentInfo returns the same flags, source and clip the builder set,
        // and its toString wraps the ContentInfo's own text.
        val h = TaggedHolder(info)
        assertSame(info, h.getContentInfo())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, h.getFlags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, h.getSource())
        assertSame(clip, h.getClip())
        assertEquals("ContentInfoCompat{$info}", h.toString())
        assertEquals("SELECT 1", TaggedHolder("SELECT 1").getQuery())
        // Worked example: combineKeys joins "a" and "b" with the markers shown, giving "a|T|b|*".
        assertEquals("a|T|b|*", TaggedHolder.combineKeys("a", "b"))
    }

    // Counts connect and release calls, so the tests can see how many times the host reached each
    // client.
    class Client : ApiClient {
        var connects = 0; var releases = 0
        override fun connect() { connects++ }
        override fun release() { releases++ }
    }

    @Test fun clientHostClearsAndRestarts() {
        val clients = listOf(Client(), Client())
        // Two distinct anonymous descriptors keep both clients as separate map entries; the
        // remaining host arguments are left null or empty.
        val host = ClientHost(context, ReentrantLock(), mapOf(object : apis.ApiDescriptor {} to clients[0], object : apis.ApiDescriptor {} to clients[1]), null, emptyMap(), null, null)
        // Scopes are filled first so that clearAll can be seen to empty them.
        host.registry.scopes = setOf("email")
        TaggedHolder(0, host).clearAll()
        assertEquals(listOf(1, 1), clients.map { it.releases })
        assertTrue(host.registry.scopes.isEmpty())

        val lock = host.lock as ReentrantLock
        var seen = -1
        // Holds the host lock and waits on its condition until the state becomes ConnectingState,
        // then sums the connects while still holding the lock.
        val waiter = Thread {
            lock.lock()
            try { while (host.state !is ConnectingState) host.condition.await(); seen = clients.sumOf { it.connects } } finally { lock.unlock() }
        }.apply { start() }
        // Polls until the waiter is parked on the condition, so restartSession's signal is what
        // wakes it; hasWaiters is called under the lock because ReentrantLock throws if the caller
        // does not hold it.
        while (true) { lock.lock(); val waiting = lock.hasWaiters(host.condition); lock.unlock(); if (waiting) break; Thread.sleep(1) }
        TaggedHolder(0, host).restartSession()
        // The bounded join means a missing signal leaves seen at -1 and fails the assertion
        // instead of hanging the run.
        waiter.join(5000)
        // 2 means both clients had connected by the time the waiter saw the new state.
        assertEquals(2, seen)
        assertSame(host, (host.state as ConnectingState).host)
    }

    @Test fun combinedClientResultsAndSuspensions() {
        val events = ArrayList<String>()
        val client = CombinedClient(object : ConnectionCallbacks {
            override fun onConnected() { events += "up" }
            override fun onConnectionFailed(result: ConnectResult) { events += "failed ${result.code}" }
            override fun onConnectionSuspended(cause: Int) { events += "suspended $cause" }
        })
        val h = TaggedHolder(0, client)
        // Trace: a result with code 7 is stored and reported as "failed 7"; markFailed(null) then
        // stores SUCCESS and reports "up".
        h.applyResult(ConnectResult(7))
        assertEquals(7, client.result!!.code)
        h.markFailed(null)
        assertSame(ConnectResult.SUCCESS, client.result)
        // The first suspension with cause 3 keeps SUCCESS and is reported. A repeat of the same
        // cause clears the result and is not reported again, while cause 4 is reported.
        h.onSuspended(3)
        assertSame(ConnectResult.SUCCESS, client.result)
        h.onSuspended(3)
        assertNull(client.result)
        h.onSuspended(4)
        assertEquals(listOf("failed 7", "up", "suspended 3", "suspended 4"), events)
    }

    @Test fun jsResultKindConfirmsOrCancels() {
        val answers = ArrayList<Boolean>()
        val yes = JsResult { answers += it.result }
        val no = JsResult { answers += it.result }
        // Passing true confirms, so only that result reaches its receiver; passing false shows up
        // as a cancel on the other JsResult's shadow.
        TaggedHolder(0, yes).resolveDialog("sure?", true)
        TaggedHolder(0, no).resolveDialog("sure?", false)
        assertEquals(listOf(true), answers)
        assertTrue(Shadows.shadowOf(no).wasCancelled())
        assertFalse(Shadows.shadowOf(yes).wasCancelled())
    }

    @Test fun bottomSheetReplacesInsetsCallback() {
        val dialog = BottomSheetDialog(context)
        val h = TaggedHolder(0, dialog)
        val insets = WindowInsetsCompat.CONSUMED
        // The insets come back unchanged, and every call swaps the dialog's callback for a fresh
        // one.
        assertSame(insets, h.onApplyWindowInsets(View(context), insets))
        val first = dialog.insetsCallback!!
        h.onApplyWindowInsets(View(context), insets)
        val second = dialog.insetsCallback!!
        assertNotSame(first, second)
        // Only the second callback is left on the behavior, and it is bound to the dialog's own
        // window and sheet.
        assertEquals(listOf(second), dialog.behavior.Y)
        assertSame(dialog.window, second.getWindow())
        assertSame(dialog.bottomSheet, second.bottomSheet)
    }

    @Test fun stateKindRules() {
        // Trace: a new holder starts at EmptyStatus and a ResetStatus replaces it. RankedStatus(1)
        // then replaces the reset. An equal rank 1 or a lower 0 keeps the existing instance,
        // FinalStatus always wins, and nothing replaces it afterwards.
        val h = TaggedHolder(1)
        assertSame(EmptyStatus.INSTANCE, h.getState())
        val reset = ResetStatus(5); h.updateState(reset); assertSame(reset, h.getState())
        val low = RankedStatus(1); h.updateState(low); assertSame(low, h.getState())
        h.updateState(RankedStatus(1)); assertSame(low, h.getState())
        h.updateState(RankedStatus(0)); assertSame(low, h.getState())
        val fin = FinalStatus(2); h.updateState(fin); assertSame(fin, h.getState())
        h.updateState(RankedStatus(9)); assertSame(fin, h.getState())

        // If the slot starts as null, reading gives null and any update throws
        // MissingBranchException.
        val unset = TaggedHolder(1, AtomicState(null))
        assertNull(unset.getState())
        assertThrows(MissingBranchException::class.java) { unset.updateState(RankedStatus(1)) }

        // Levels 1 to 400 are shuffled across four threads; only if each update is an atomic
        // compare-and-replace does the highest level, 400, always end up stored, whatever the
        // order.
        val shared = TaggedHolder(1)
        (1..400).shuffled().chunked(100).map { levels ->
            Thread { levels.forEach { shared.updateState(RankedStatus(it)) } }.apply { start() }
        }.forEach { it.join() }
        assertEquals(400, shared.getState()!!.level)

        // Only the class name of the value is checked here.
        assertTrue(TaggedHolder(TaggedHolder.USE_DEFERRED).value!!.javaClass.name.contains("Synchronized"))
    }

    @Test fun providerKindOpensEventDatabase() {
        // A ValueSource supplying the Context makes get() return an EventDatabaseHelper.
        val helper = TaggedHolder(0, ValueSource { context }).get() as EventDatabaseHelper
        assertEquals("com.google.android.datatransport.events", helper.databaseName)
        val db = helper.writableDatabase
        assertEquals(EventDatabaseHelper.schemaVersion, db.version)
        db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES ('t', 5), ('t', 9)")
        db.execSQL("INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES ('s', 1, 2)")
        // Of the two events at 5 and 9 ms, only the one at 5 is below the bound 6, so the count is
        // 1.
        db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", arrayOf("6")).use {
            assertTrue(it.moveToNext()); assertEquals(1, it.getInt(0)); assertEquals("t", it.getString(1))
        }
        db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf()).use {
            assertTrue(it.moveToNext()); assertEquals(2, it.getInt(2))
        }
        helper.close()
    }

    @Test fun contextKinds() {
        // With USE_COMMON_HANDLER the holder keeps an InstanceFactory that returns the same
        // instance on every get, with a handler on the main looper.
        val chain = TaggedHolder(context, TaggedHolder.USE_COMMON_HANDLER).value as InstanceFactory
        val store = chain.get() as o_2
        assertSame(Looper.getMainLooper(), store.handler!!.looper)
        assertSame(store, chain.get())

        val prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        prefs.edit().putString("k", "v").commit()
        // The first construction with kind 0 removes the stored key, but a second one leaves it in
        // place, so the clearing happens only once.
        TaggedHolder(context, 0)
        assertFalse(prefs.contains("k"))
        prefs.edit().putString("k", "v").commit()
        TaggedHolder(context, 0)
        assertTrue(prefs.contains("k"))

        val dir = context.noBackupFilesDir
        // A plain file now sits at the no-backup directory's path. Construction then keeps the
        // key, and no marker file appears under that path.
        dir.deleteRecursively(); dir.writeText("in the way")
        prefs.edit().putString("k", "v").commit()
        TaggedHolder(context, 0)
        assertTrue(prefs.contains("k"))
        assertFalse(File(dir, "com.google.android.gms.appid-no-backup").exists())
    }
}
