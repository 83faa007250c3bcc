/*
 * Tests CallbackDispatcher, which pairs a mode number with a target and routes each interface
 * method to the behavior that mode picks for the target. Each test builds a real or
 * Robolectric-backed target, calls one dispatcher method and checks the result on the target. The
 * areas covered are database file creation, event cleanup and drop metrics, HTTP upload, window
 * insets, push registration, photo picking, providers, and the Sentry and AppMetrica callbacks.
 * The class config registers shadows for the service worker controller and a recording WebView, so
 * that Capacitor bridges can start under Robolectric.
 */
package app.adapters

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Insets
import android.location.*
import android.net.Uri
import android.view.*
import android.view.WindowInsets.Type as T
import androidx.biometric.e_2
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.getcapacitor.*
import com.velvilia.app.*
import app.holder.EventDatabaseHelper
import androidx.core.view.WindowInsetsCompat
import io.appmetrica.analytics.impl.*
import io.appmetrica.analytics.location.impl.u_2
import io.ionic.libs.ioncameralib.view.*
import io.sentry.*
import io.sentry.android.core.*
import io.sentry.android.core.internal.gestures.g_2
import io.sentry.android.replay.capture.*
import io.sentry.cache.tape.b_2
import jsonencoding.EncoderConfig
import metrics.*
import metrics.DropReason.*
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import persistence.EventStore
import sqlite.DatabaseConfiguration
import tasks.PendingTask
import transport.*
import transportmodel.BatchRequest
import java.io.*
import java.lang.ref.WeakReference
import java.net.*
import java.util.Date
import java.util.concurrent.*
import java.util.concurrent.atomic.*
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, RecordingWebView::class])
class CallbackDispatcherTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // Builds a dispatcher for one mode and target.
    private fun cd(mode: Int, target: Any?) = CallbackDispatcher(mode, target)

    // Fakes an installed WebView package so the bridge can start, and registers plugins before
    // setup() so they exist when the activity creates its bridge.
    private fun bridge(vararg plugins: Class<out Plugin>): Bridge {
        ShadowWebView.setCurrentWebViewPackage(android.content.pm.PackageInfo().apply { packageName = "w"; versionName = "140.0" })
        return Robolectric.buildActivity(BridgeActivity::class.java).also { c -> plugins.forEach { c.get().registerPlugin(it) } }.setup().get().bridge
    }

    // Runs pending messages on every looper, so posted work such as bridge callbacks finishes
    // before the assertions.
    private fun idle() = ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }

    @Test
    fun create() {
        // A schema callback that does nothing; the test checks only where the file lands and how
        // names are validated.
        val schema = object : DatabaseConfiguration.Callback(1) {
            override fun onCreate(db: SQLiteDatabase) {}
            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }
        // Mode 0 with a Context acts as the helper factory. Opening the database writes the file,
        // and use closes the helper afterwards.
        cd(0, ctx).create(DatabaseConfiguration("cd.db", schema)).use { it.getWritableDatabase() }
        // The file is created under noBackupFilesDir.
        assertTrue(File(ctx.noBackupFilesDir, "cd.db").isFile)
        // Both a null and an empty name are rejected by create itself, with the same message.
        for (name in listOf(null, "")) {
            val e = assertThrows(IllegalArgumentException::class.java) { cd(0, ctx).create(DatabaseConfiguration(name, schema)) }.message
            assertEquals("Must set a non-null database name to a configuration that uses the no backup directory.", e)
        }
    }

    @Test
    fun executeCleansAndReadsDrops() {
        // A clock at 1,000,000 ms and a cleanup age of 600,000 ms give a cutoff of 400,000 ms.
        val store = EventStore({ 1_000_000L }, EventStore.Config(600_000L), EventDatabaseHelper(ctx, "e.db", 1))
        val db = store.getDatabase()
        // Three events fall below the cutoff (399,999 and 5 from a, and 1 from b); the event at
        // exactly 400,000 is kept.
        for ((name, time) in listOf("a" to 399_999L, "a" to 5L, "b" to 1L, "a" to 400_000L)) {
            db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf(name, time))
        }
        // Mode 0 on the store runs the cleanup and returns 3. The drops it makes count as
        // MESSAGE_TOO_OLD: 2 for a and 1 for b.
        assertEquals(3, cd(0, store).execute())
        // Adding 4 to b's 1 gives 5, and a gets a new REASON_UNKNOWN row of 7 beside its 2.
        store.recordDroppedEvents(4, MESSAGE_TOO_OLD, "b")
        store.recordDroppedEvents(7, REASON_UNKNOWN, "a")
        val a = LogSourceMetrics("a", mutableMapOf(MESSAGE_TOO_OLD to 2L, REASON_UNKNOWN to 7L))
        // Mode 28 reads the drop table back as ClientMetrics grouped by log source, with null time
        // window and global metrics and an empty namespace.
        assertEquals(ClientMetrics(null, listOf(a, LogSourceMetrics("b", mutableMapOf(MESSAGE_TOO_OLD to 5L))), null, ""), cd(28, store).execute())
    }

    @Test
    fun sendRequest() {
        // Encodes a BatchRequest as logRequest plus a null qos, which ignoreNulls leaves out of
        // the JSON.
        val config = EncoderConfig(mapOf(BatchRequest::class.java to { b: Any -> mapOf("logRequest" to (b as BatchRequest).logRequests, "qos" to null) }), ignoreNulls = true)
        val backend = cd(0, TransportBackend(TransportBackend.DataEncoder(config), 5000))
        // Builds the expected response; the wait defaults to 0 and the redirect to none.
        fun res(code: Int, wait: Long = 0, to: URL? = null) = TransportResponse(code, to, wait)
        // Sends one request whose URL, batch body and optional API key are set on the request
        // object.
        fun send(url: URL, vararg events: Any, key: String? = null) = backend.sendRequest(e_2(0).apply { b = url; c = BatchRequest(events.asList()); d = key })
        MockWebServer().use { server ->
            val url = server.url("/log").toUrl()
            // The first reply is gzip-compressed and quotes its number, so it checks both
            // decompression and string parsing.
            val gzipped = Buffer().also { b -> GZIPOutputStream(b.outputStream()).use { it.write("{\"nextRequestWaitMillis\":\"42\"}".toByteArray()) } }
            // The replies are queued in order: the gzip body, a plain body with 7, a 307 redirect
            // and a 503.
            listOf(MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped), MockResponse().setBody("{\"nextRequestWaitMillis\":7}"),
                MockResponse().setResponseCode(307).setHeader("Location", "http://localhost/next"), MockResponse().setResponseCode(503)).forEach(server::enqueue)
            // Two events and a key go out, and the quoted field comes back as a wait of 42.
            assertEquals(res(200, 42), send(url, "e", 1, key = "key"))
            val sent = server.takeRequest()
            // Checks the method and all the headers at once: a gzipped body, JSON content, gzip
            // accepted, and the key sent in X-Goog-Api-Key.
            assertEquals("POST datatransport/3.1.9 android/ gzip application/json gzip key", sent.method + " " +
                listOf("User-Agent", "Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key").joinToString(" ") { sent.getHeader(it)!! })
            // The decompressed body holds only logRequest, since qos was null.
            assertEquals("{\"logRequest\":[\"e\",1]}", GZIPInputStream(sent.body.inputStream()).reader().readText())
            assertEquals(res(200, 7), send(url))
            // Without a key, the header is left out.
            assertNull(server.takeRequest().getHeader("X-Goog-Api-Key"))
            // A 307 yields the Location URL as the redirect, with no wait.
            assertEquals(res(307, to = URL("http://localhost/next")), send(url))
            // A 503 keeps its code, with no wait.
            assertEquals(res(503), send(url))
            // An object the encoder has no rule for yields code 400.
            assertEquals(res(400), send(url, Any()))
        }
        // The port freed by the closed ServerSocket has no listener, so the failed connection is
        // reported as 500.
        assertEquals(res(500), send(ServerSocket(0).use { URL("http://localhost:${it.localPort}/") }))
    }

    @Test
    fun onApplyWindowInsets() {
        val editor = Robolectric.buildActivity(IONCAMRImageEditorActivity::class.java).create().get()
        // Insets of 24 px for the status bar at the top, an 8 px cutout on the left and a 48 px
        // navigation bar at the bottom.
        val insets = WindowInsetsCompat.toWindowInsetsCompat(
            WindowInsets.Builder().setInsets(T.statusBars(), Insets.of(0, 24, 0, 0)).setInsets(T.displayCutout(), Insets.of(8, 0, 0, 0))
                .setInsets(T.navigationBars(), Insets.of(0, 0, 0, 48)).build(),
        )
        val view = editor.a.getValue() as View
        // Mode 0 on the editor pads the view and returns the very same insets object.
        assertSame(insets, cd(0, editor).onApplyWindowInsets(view, insets))
        val bridge = bridge()
        val decor = bridge.activity.window.decorView
        // Mode 4 on the SystemBars plugin returns insets that are all zero for mask 135.
        assertEquals(Insets.NONE, cd(4, bridge.getPlugin("SystemBars").instance).onApplyWindowInsets(decor, insets).getInsets(135).toPlatformInsets())
        // Both views end up padded by the combined sides: left 8 from the cutout, top 24 and
        // bottom 48.
        for (v in listOf(view, decor)) assertEquals(listOf(8, 24, 0, 48), listOf(v.paddingLeft, v.paddingTop, v.paddingRight, v.paddingBottom))
    }

    @Test
    fun onComplete() {
        val bridge = bridge(PushNotificationsPlugin::class.java)
        val push = cd(0, bridge.getPlugin("PushNotifications").instance)
        // A failed token task is delivered before any listener is registered.
        push.onComplete(PendingTask<Any?>().apply { setException(IOException("offline")) })
        // The bridge's JavaScript interface, used here to register listeners the way the web side
        // would.
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        for (e in listOf("registration", "registrationError"))
            // Registers listeners for both push events through addListener messages.
            handler.postMessage("""{"callbackId":"$e","pluginId":"PushNotifications","methodName":"addListener","options":{"eventName":"$e"}}""")
        idle()
        // A successful token is delivered after the listeners are registered.
        push.onComplete(PendingTask<Any?>().apply { setResult("tok") })
        idle()
        // Both the failure message and the token appear in the JavaScript that the web view
        // evaluated.
        for (r in listOf("registrationError.*offline", "registration\",.*tok")) assertTrue(RecordingWebView.EVALUATED.any { it.contains(r.toRegex()) })
    }

    @Test
    fun onActivityResult() {
        // Runs once with a picked photo URI and once with none.
        for (picked in listOf(Uri.parse("content://media/picker/0/1"), null)) {
            val picker = Robolectric.buildActivity(IONCAMROpenPhotoPickerActivity::class.java).create().get()
            cd(0, picker).onActivityResult(picked)
            val result = shadowOf(picker)
            // A pick gives RESULT_OK (-1), with the URI both as the result data and in picked. No
            // pick gives RESULT_CANCELED (0) with no data. The activity finishes either way.
            assertEquals(listOf(if (picked == null) 0 else -1, picked, picked, true), listOf(result.resultCode, result.resultIntent?.data, picker.picked, picker.isFinishing))
        }
    }

    @Test
    fun provideAndC() {
        val value = c5_2()
        // Mode 0 provide returns the target itself, whatever the argument.
        assertSame(value, cd(0, value).provide(null))
        // Mode 17 c() likewise returns its target.
        assertSame(value, cd(17, value).c())
        val options = i6_2()
        // Mode 21 returns the options' serializer.
        assertSame(options.serializer, cd(21, io.sentry.cache.c_2(options)).c())
        val observer = io.sentry.cache.g_2(options)
        // Without a cache directory, mode 22 returns a b_2.
        assertTrue(cd(22, observer).c() is b_2)
        // With a cache directory set, mode 22 opens a file-backed queue under it.
        options.cacheDirPath = ctx.cacheDir.path
        val crumbs = File(ctx.cacheDir, ".scope-cache/breadcrumbs.json")
        // Run once with no file and once with unreadable content.
        for (content in listOf(null, "bad")) {
            content?.let { crumbs.writeText(it) }
            val queue = (cd(22, observer).c() as io.sentry.cache.tape.e_2).a
            queue.b.close()
            // Both runs end with the same file length and the same queue fields, so the bad
            // content did not survive.
            assertEquals("4 0 100", "${crumbs.length()} ${queue.d} ${queue.c}")
        }
        crumbs.delete()
        // A directory at the file's path makes opening fail, and mode 22 falls back to a b_2.
        File(crumbs, "x").mkdirs()
        assertTrue(cd(22, observer).c() is b_2)
        // For ILogger.LOGCAT, mode 0 c() yields true.
        assertEquals(true, cd(0, ILogger.LOGCAT).c())
    }

    @Test
    fun sentryAndAppMetricaCallbacks() {
        val shake = FeedbackShakeIntegration(SentryAndroidOptions())
        // Gives the shake integration a live activity through a weak reference.
        shake.d = WeakReference(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The effect of b() appears only after the loopers idle, which then leaves shake.e true.
        cd(0, shake).b()
        idle()
        assertTrue(shake.e)
        val scope = a1_2()
        val first = m1_2()
        val gestures = g_2().apply { activeTransaction = m1_2() }
        // Mode 12 sets a transaction only while the scope has none, so the first of the two stays.
        // Mode 18 leaves it, because gestures tracks a different transaction.
        for (t in listOf(cd(12, first), cd(12, m1_2()), cd(18, gestures))) t.l(scope)
        assertSame(first, scope.transaction)
        gestures.activeTransaction = first
        // Once it is the gestures' active transaction, mode 18 clears it from the scope.
        cd(18, gestures).l(scope)
        assertNull(scope.transaction)
        // Mode 14 puts a copy of the scope, a separate object, into the reference.
        val copy = AtomicReference<Any?>().also { cd(14, it).l(scope) }.get()
        assertTrue(copy is a1_2 && copy !== scope)
        val (watcher, started) = w0_2() to AtomicBoolean()
        // With sessions of null, a start at 5 ms and a start at 9 ms, the watcher ends holding 5
        // rather than 9, and the flag ends true.
        for (session in listOf(null, Session(Date(5)), Session(Date(9)))) {
            scope.session = session
            cd(15, watcher).l(scope)
            cd(16, started).l(scope)
        }
        assertEquals(listOf(5L, true), listOf(watcher.a.get(), started.get()))
        val options = i6_2()
        // Mode 19 copies the replay id onto the scope.
        cd(19, f_2(options, "r1", null)).l(scope)
        assertEquals("r1", scope.replayId)
        val executor = ScheduledThreadPoolExecutor(1)
        // The replay gets its executor through a supplier.
        val replay = o_2(options, "r2") { executor }
        scope.screen = "app.Main"
        // Two calls on the main thread leave one task on the executor, and the screen is stored by
        // its simple name, Main.
        repeat(2) { cd(20, replay).l(scope) }
        // Shutting down and waiting lets the queued task finish before its effects are read.
        executor.apply { shutdown(); awaitTermination(5, TimeUnit.SECONDS) }
        assertEquals(listOf("r2", "Main", 1L), listOf(scope.replayId, a_2.persisted["screenAtStart"], executor.taskCount))
        // When the thread checker reports a thread other than main, the screen is persisted
        // without the executor, which is already shut down.
        options.threadChecker = i6_2.ThreadChecker { false }
        scope.screen = "Settings"
        cd(20, replay).l(scope)
        assertEquals("Settings", a_2.persisted["screenAtStart"])
        // After replay.l is replaced, the next call logs exactly one Sentry message that names the
        // task CaptureStrategy.runInBackground.
        replay.l = c_2.Property(replay, null)
        cd(20, replay).l(scope)
        assertTrue(ShadowLog.getLogsForTag("Sentry").single().msg.contains("task CaptureStrategy.runInBackground"))
        var seen = 0
        // The collector counts every call it receives.
        val tracer = q6().apply { r.g = 3000L; r.f = true; q = q6.Collector { seen++ } }
        val span = t6_2().also { tracer.c.add(it) }
        // Step 0 has the span still open, step 1 marks it finished, and step 2 removes the
        // deadline and sets the f fields to true and ok.
        for (step in 0..2) {
            if (step == 1) span.f = true
            if (step == 2) tracer.apply { r.g = null; f.a = true; f.b = "ok" }
            cd(0, tracer).d(span)
        }
        // One finish is scheduled, it finishes with ok, and the collector is called on all three
        // steps.
        assertEquals(listOf(1, "ok", 3), listOf(tracer.finishScheduled, tracer.finishedWith, seen))
        val context = scope.propagationContext
        // Mode 0 i(null) replaces the scope's propagation context with a new object.
        cd(0, scope).i(null)
        assertNotSame(context, scope.propagationContext)
        // Mode 0 a() on a one-name array reports whether that class loads.
        assertEquals(listOf(true, false), listOf("java.lang.String", "no.Such").map { cd(0, arrayOf<String?>(it)).a() })
        val fix = Location("gps")
        val locations = ctx.getSystemService(LocationManager::class.java).also { shadowOf(it).setLastKnownLocation("gps", fix) }
        // Mode 2 returns the last known location of the gps provider.
        assertSame(fix, cd(2, u_2("gps")).apply(locations))
        val usage = ctx.getSystemService(UsageStatsManager::class.java).also { shadowOf(it).setCurrentAppStandbyBucket(40) }
        // Mode 0 on s2_2 returns the app's standby bucket, here 40.
        assertEquals(40, cd(0, s2_2()).apply(usage))
        var waited = false
        // Mode 0 onWaitFinished runs the wrapped action.
        cd(0, U5 { waited = true }).onWaitFinished()
        assertTrue(waited)
    }
}
