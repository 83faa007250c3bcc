package app.adapters

import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.Context
import android.graphics.Insets
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import androidx.biometric.e_2
import app.holder.EventDatabaseHelper
import io.appmetrica.analytics.impl.U5
import io.appmetrica.analytics.impl.s2_2
import io.appmetrica.analytics.location.impl.u_2
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorActivity
import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity
import io.sentry.*
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.internal.gestures.g_2
import io.sentry.android.core.w0_2
import io.sentry.android.replay.capture.a_2
import io.sentry.android.replay.capture.c_2
import io.sentry.android.replay.capture.f_2
import io.sentry.android.replay.capture.o_2
import io.sentry.cache.tape.b_2
import insets.WindowInsetsHolder
import jsonencoding.EncoderConfig
import metrics.ClientMetrics
import metrics.DropReason.MESSAGE_TOO_OLD
import metrics.DropReason.REASON_UNKNOWN
import metrics.LogSourceMetrics
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.EventStore
import sqlite.DatabaseConfiguration
import transport.TransportBackend
import transport.TransportResponse
import transportmodel.BatchRequest
import java.io.File
import java.lang.ref.WeakReference
import java.net.ServerSocket
import java.net.URL
import java.util.Date
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(org.robolectric.RobolectricTestRunner::class)
class CallbackDispatcherTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun createOpensNamedDatabaseInNoBackupDir() {
        val schema = object : DatabaseConfiguration.Callback(1) {
            override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = db.execSQL("CREATE TABLE t (x)")
            override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        CallbackDispatcher(0, ctx).create(DatabaseConfiguration("cd.db", schema)).use { it.getWritableDatabase().execSQL("INSERT INTO t VALUES (1)") }
        assertTrue(File(ctx.noBackupFilesDir, "cd.db").isFile)
        for (name in listOf(null, "")) {
            val e = assertThrows(IllegalArgumentException::class.java) { CallbackDispatcher(0, ctx).create(DatabaseConfiguration(name, schema)) }
            assertEquals("Must set a non-null database name to a configuration that uses the no backup directory.", e.message)
        }
    }

    @Test
    fun executeCleansOldEventsAndReadsDroppedCounts() {
        val store = EventStore({ 1_000_000L }, EventStore.Config(600_000L), EventDatabaseHelper(ctx, "events.db", EventDatabaseHelper.schemaVersion))
        val db = store.getDatabase()
        for ((name, time) in listOf("a" to 399_999L, "a" to 5L, "b" to 1L, "a" to 400_000L)) {
            db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf(name, time))
        }
        assertEquals(3, CallbackDispatcher(0, store).execute())
        assertEquals(400_000L, db.rawQuery("SELECT timestamp_ms FROM events", null).use { it.moveToNext(); it.getLong(0) })
        store.recordDroppedEvents(4, MESSAGE_TOO_OLD, "b")
        store.recordDroppedEvents(7, REASON_UNKNOWN, "a")
        val metrics = CallbackDispatcher(28, store).execute() as ClientMetrics
        assertEquals(
            ClientMetrics(null, listOf(LogSourceMetrics("a", mutableMapOf(MESSAGE_TOO_OLD to 2L, REASON_UNKNOWN to 7L)), LogSourceMetrics("b", mutableMapOf(MESSAGE_TOO_OLD to 5L))), null, ""),
            metrics,
        )
    }

    @Test
    fun sendRequestPostsGzipJsonAndReadsTheAnswer() {
        val config = EncoderConfig(mapOf(BatchRequest::class.java to { b: Any -> mapOf("logRequest" to (b as BatchRequest).logRequests, "qos" to null) }), ignoreNulls = true)
        val backend = CallbackDispatcher(0, TransportBackend(TransportBackend.DataEncoder(config), 5000))
        fun send(url: URL, body: Any, key: String? = null) = backend.sendRequest(e_2(0).apply { b = url; c = body; d = key })
        MockWebServer().use { server ->
            val url = server.url("/log").toUrl()
            val gzipped = Buffer().also { b -> GZIPOutputStream(b.outputStream()).use { it.write("{\"x\":1,\"nextRequestWaitMillis\":\"42\"}".toByteArray()) } }
            server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped))
            server.enqueue(MockResponse().setBody("{\"nextRequestWaitMillis\":7}"))
            server.enqueue(MockResponse().setResponseCode(307).setHeader("Location", "http://localhost/next"))
            server.enqueue(MockResponse().setResponseCode(503))
            assertEquals(TransportResponse(200, null, 42), send(url, BatchRequest(listOf("e", 1)), "key"))
            val sent = server.takeRequest()
            assertEquals(listOf("POST", "datatransport/3.1.9 android/", "gzip", "application/json", "gzip", "key"),
                listOf(sent.method) + listOf("User-Agent", "Content-Encoding", "Content-Type", "Accept-Encoding", "X-Goog-Api-Key").map { sent.getHeader(it) })
            assertEquals("{\"logRequest\":[\"e\",1]}", GZIPInputStream(sent.body.inputStream()).reader().readText())
            assertEquals(TransportResponse(200, null, 7), send(url, BatchRequest(listOf())))
            assertNull(server.takeRequest().getHeader("X-Goog-Api-Key"))
            assertEquals(TransportResponse(307, URL("http://localhost/next"), 0), send(url, BatchRequest(listOf())))
            assertEquals(TransportResponse(503, null, 0), send(url, BatchRequest(listOf())))
            assertEquals(TransportResponse(400, null, 0), send(url, Any()))
        }
        val closed = ServerSocket(0).use { URL("http://localhost:${it.localPort}/log") }
        assertEquals(TransportResponse(500, null, 0), send(closed, BatchRequest(listOf())))
    }

    @Test
    fun onApplyInsetsPadsTheImageEditor() {
        val editor = Robolectric.buildActivity(IONCAMRImageEditorActivity::class.java).create().get()
        val insets = WindowInsetsHolder(
            WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(8, 0, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build(),
        )
        val view = editor.a.getValue() as View
        assertSame(insets, CallbackDispatcher(0, editor).onApplyInsets(view, insets))
        assertEquals(listOf(8, 24, 0, 48), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }

    @Test
    fun onResultReturnsThePickedUri() {
        val uri = Uri.parse("content://media/picker/0/1")
        for (picked in listOf(uri, null)) {
            val picker = Robolectric.buildActivity(IONCAMROpenPhotoPickerActivity::class.java).create().get()
            CallbackDispatcher(0, picker).onResult(picked)
            val result = shadowOf(picker)
            assertEquals(if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result.resultCode)
            assertEquals(picked, result.resultIntent?.data)
            assertEquals(picked, picker.picked)
            assertTrue(picker.isFinishing)
        }
    }

    @Test
    fun provideAndLazyValues() {
        val target = Any()
        assertSame(target, CallbackDispatcher(0, target).provide(null))
        val value = c5_2()
        assertSame(value, CallbackDispatcher(17, value).c())
        val options = i6_2()
        assertSame(options.serializer, CallbackDispatcher(21, io.sentry.cache.c_2(options)).c())
        val observer = io.sentry.cache.g_2(options)
        assertTrue(CallbackDispatcher(22, observer).c() is b_2)
        options.cacheDirPath = ctx.cacheDir.path
        val crumbs = File(ctx.cacheDir, ".scope-cache/breadcrumbs.json")
        (CallbackDispatcher(22, observer).c() as io.sentry.cache.tape.e_2).a.b.close()
        assertEquals(4L, crumbs.length())
        crumbs.writeText("not a queue file")
        val queue = CallbackDispatcher(22, observer).c() as io.sentry.cache.tape.e_2
        assertEquals(listOf(4L, 0, 100), listOf(crumbs.length(), queue.a.d, queue.a.c))
        queue.a.b.close()
        crumbs.delete()
        File(crumbs, "x").mkdirs()
        assertTrue(CallbackDispatcher(22, observer).c() is b_2)
        assertEquals(true, CallbackDispatcher(0, ILogger.LOGCAT).c())
    }

    @Test
    fun sentryAndAppMetricaCallbacksReachTheirTargets() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shake = FeedbackShakeIntegration(SentryAndroidOptions()).apply { d = WeakReference(activity) }
        CallbackDispatcher(0, shake).b()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shake.e)

        val scope = a1_2()
        val first = m1_2()
        CallbackDispatcher(12, first).l(scope)
        CallbackDispatcher(12, m1_2()).l(scope)
        val gestures = g_2().apply { activeTransaction = m1_2() }
        CallbackDispatcher(18, gestures).l(scope)
        assertSame(first, scope.transaction)
        gestures.activeTransaction = first
        CallbackDispatcher(18, gestures).l(scope)
        assertNull(scope.transaction)
        val copy = AtomicReference<Any?>()
        CallbackDispatcher(14, copy).l(scope)
        assertTrue(copy.get() is a1_2 && copy.get() !== scope)
        val watcher = w0_2()
        val started = AtomicBoolean()
        for (session in listOf(null, Session(Date(5)), Session(Date(9)))) {
            scope.session = session
            CallbackDispatcher(15, watcher).l(scope)
            CallbackDispatcher(16, started).l(scope)
        }
        assertEquals(5L, watcher.a.get())
        assertTrue(started.get())

        val logged = ArrayList<String>()
        val options = i6_2().apply {
            logger = object : ILogger {
                override fun i(level: SentryLevel, message: String, throwable: Throwable?) { logged.add(message) }
                override fun j(level: SentryLevel, message: String, vararg args: Any?) {}
                override fun f(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) {}
            }
        }
        CallbackDispatcher(19, f_2(options, "r1") { null }).l(scope)
        assertEquals("r1", scope.replayId)
        val executor = ScheduledThreadPoolExecutor(1)
        val replay = o_2(options, "r2") { executor }
        options.threadChecker = i6_2.ThreadChecker { true }
        scope.screen = "com.velvilia.app.MainActivity"
        CallbackDispatcher(20, replay).l(scope)
        CallbackDispatcher(20, replay).l(scope)
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(listOf("r2", "MainActivity", 1L), listOf(scope.replayId, a_2.persisted["screenAtStart"], executor.taskCount))
        options.threadChecker = i6_2.ThreadChecker { false }
        scope.screen = "Settings"
        CallbackDispatcher(20, replay).l(scope)
        assertEquals("Settings", a_2.persisted["screenAtStart"])
        replay.l = c_2.Property(replay, null)
        CallbackDispatcher(20, replay).l(scope)
        assertEquals(listOf("Failed to execute task CaptureStrategy.runInBackground"), logged)

        val tracer = q6()
        val span = t6_2().also { tracer.c.add(it) }
        val seen = ArrayList<t6_2?>()
        tracer.q = q6.Collector { seen.add(it) }
        tracer.r.g = 3000L
        tracer.r.f = true
        CallbackDispatcher(0, tracer).d(span)
        span.f = true
        CallbackDispatcher(0, tracer).d(span)
        tracer.r.g = null
        tracer.f.a = true
        tracer.f.b = "ok"
        CallbackDispatcher(0, tracer).d(span)
        assertEquals(listOf(1, "ok", 3), listOf(tracer.finishScheduled, tracer.finishedWith, seen.size))

        val context = scope.propagationContext
        CallbackDispatcher(0, scope).i(null)
        assertNotEquals(context.b, scope.propagationContext.b)

        assertEquals(listOf(true, false), listOf("java.lang.String", "no.such.Type").map { CallbackDispatcher(0, arrayOf<String?>(it)).a() })
        val locations = ctx.getSystemService(LocationManager::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        assertSame(fix, CallbackDispatcher(2, u_2(LocationManager.GPS_PROVIDER)).apply(locations))
        val usage = ctx.getSystemService(UsageStatsManager::class.java)
        shadowOf(usage).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
        assertEquals(UsageStatsManager.STANDBY_BUCKET_RARE, CallbackDispatcher(0, s2_2()).apply(usage))
        var waited = false
        CallbackDispatcher(0, U5 { waited = true }).onWaitFinished()
        assertTrue(waited)
    }
}
