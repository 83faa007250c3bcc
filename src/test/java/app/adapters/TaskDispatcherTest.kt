/*
 * Tests TaskDispatcher, a Runnable made from a target, a kind number and a payload. Its run()
 * performs the action that the kind picks on the target, using the payload. Each test runs one or
 * more kinds against real or Robolectric-backed objects and checks the outcome. The areas covered
 * are one-shot provider slots, queued collectors, thread priority, futures, listener registries,
 * web view messages, map diagnostics, feedback dialogs, ANR profiling, Choreographer lookup,
 * native breadcrumbs, executor shutdown and app state.
 */
package app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.Choreographer
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.*
import callbacks.Holder
import com.getcapacitor.cordova.MockCordovaWebViewImpl.CapacitorEvalBridgeMode
import com.velvilia.app.plugins.YandexMapKitPlugin
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.offline_cache.internal.*
import concurrent.Pending
import concurrent.PriorityRunnable
import executors.Guard
import inject.Provider
import io.appmetrica.analytics.impl.*
import io.appmetrica.analytics.plugins.PluginErrorDetails
import io.appmetrica.analytics.idsync.impl.G
import io.appmetrica.analytics.idsync.impl.q_2 as IdSync
import io.sentry.*
import io.sentry.android.core.internal.util.q_2 as Frames
import io.sentry.android.core.*
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.anr.d_2
import io.sentry.ndk.NativeScope
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.*
import launch.Launcher
import model.Event
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.NativeToJsMessageQueue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import processing.*
import trackers.Source

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val logged = mutableListOf<String>()
    /**
     * Records each log call as its level plus the unformatted message, so tests can compare exact
     * lines.
     */
    private val log = object : ILogger {
        override fun i(level: SentryLevel, message: String, throwable: Throwable?) { logged += "$level $message" }
        override fun j(level: SentryLevel, message: String, vararg args: Any?) { logged += "$level $message" }
        override fun f(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) { logged += "$level $message" }
    }

    /**
     * Builds a dispatcher and runs it at once on the calling thread.
     */
    private fun run(target: Any?, kind: Int, payload: Any?) = TaskDispatcher(target, kind, payload).run()

    @Test
    fun providerSlotIsSetOnceAndReachesItsWaitingHandler() {
        var received: Provider? = null
        // A slot whose handler is waiting for a provider.
        val slot = ProviderSlot().apply { handler = { received = it } }
        val provider = Provider { 1 }
        // Kind 0 stores the provider, hands it to the waiting handler, then clears the handler.
        run(slot, 0, provider)
        assertSame(provider, slot.provider)
        assertSame(provider, received)
        assertNull(slot.handler)
        // A second provide throws, and the first provider stays.
        val e = assertThrows(IllegalStateException::class.java) { run(slot, 0, Provider { 2 }) }
        assertEquals("provide() can be called only once.", e.message)
    }

    @Test
    fun collectorQueuesUntilCollectedThenResolves() {
        val collector = Collector()
        val provider = Provider { "v" }
        // Before values exist, kind 1 queues the provider unresolved.
        run(collector, 1, provider)
        assertEquals(listOf(provider), collector.pending.toList())
        // Once values exist, kind 1 resolves the provider and adds its value.
        collector.values = mutableListOf()
        run(collector, 1, provider)
        assertEquals(listOf("v"), collector.values!!.toList())
    }

    @Test
    fun priorityIsAppliedBeforeTheTaskRuns() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        var seen: Pair<Int, String>? = null
        // Kind 3 applies the background priority and the policy to the thread before the runnable
        // runs, so the runnable sees both.
        run(PriorityRunnable(Process.THREAD_PRIORITY_BACKGROUND, policy), 3, Runnable {
            seen = Process.getThreadPriority(Process.myTid()) to StrictMode.getThreadPolicy().toString()
        })
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND to policy.toString(), seen)
    }

    @Test
    fun callableCompletesThePendingFuture() {
        val done = Holder(Pending())
        // Kind 4 calls the callable and completes the holder's future with 7.
        run(Callable { 7 }, 4, done)
        assertEquals(7, done.future!!.get())
        val failed = Holder(Pending())
        val error = IOException()
        // The exception thrown by the callable ends up as the cause of the ExecutionException from
        // get.
        run(Callable { throw error }, 4, failed)
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.future!!.get() }.cause)
    }

    @Test
    fun registryTellsEveryListener() {
        val registry = Registry()
        val told = mutableListOf<Pair<Event, Boolean>>()
        repeat(2) { registry.listeners += ExecutionListener { e, r -> told += e to r } }
        val event = Event()
        // Kind 6 tells each registered listener once, with needsReschedule false.
        run(registry, 6, event)
        assertEquals(listOf(event to false, event to false), told)
    }

    @Test
    fun queuedMessageIsEvaluatedInTheWebView() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
        val webView = WebView(activity)
        val mode = CapacitorEvalBridgeMode(webView, CordovaInterfaceImpl(activity))
        val queue = NativeToJsMessageQueue()
        queue.addBridgeMode(mode)
        // Selects the eval mode added just before, at index 0.
        queue.setBridgeMode(0)
        // Paused, so addJavaScript only queues the script.
        queue.setPaused(true)
        queue.addJavaScript("window.answer = 42")
        // Kind 7 flushes the queue through the mode, and idling the main looper completes the
        // evaluation.
        run(mode, 7, queue)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.answer = 42"))
    }

    @Test
    fun mapDiagnosticsLoggedForTheCurrentMap() {
        val context = RuntimeEnvironment.getApplication()
        val plugin = YandexMapKitPlugin()
        val map = MapView(context)
        val web = WebView(context)
        // Sets the plugin's private mapView field directly.
        ReflectionHelpers.setField(plugin, "mapView", map)
        // The map is added first, so it sits at child index 0, below the web view at 1.
        FrameLayout(context).apply { addView(map); addView(web) }
        ShadowLog.clear()
        // Kind 8 logs the z-order and the parent's children under the plugin's log tag.
        run(plugin, 8, web)
        val lines = ShadowLog.getLogsForTag("YandexMapKit").map { it.msg }
        assertTrue("Z_ORDER: mapView=0 webView=1 (map should be lower)" in lines)
        assertTrue("PARENT_CHILDREN: 0:MapView 1:WebView " in lines)
    }

    @Test
    fun launcherConsumerGuardAndConstraintListeners() {
        val entry = Entry()
        // Kind 10 stops the entry through the launcher's registry, with reason 3.
        run(Launcher(Registry()), 10, entry)
        assertEquals(3, entry.stopReason)

        var typeface: Typeface? = null
        // Kind 11 hands the typeface to the consumer.
        run(fonts.Consumer { typeface = it }, 11, Typeface.MONOSPACE)
        assertSame(Typeface.MONOSPACE, typeface)

        val queued = ArrayDeque<Runnable>()
        // The guard forwards each task to the queue. Running the first task rethrows its
        // exception, and the second still runs afterwards.
        val guard = Guard { queued.add(it) }
        var ran = false
        guard.execute { throw IllegalStateException("boom") }
        guard.execute { ran = true }
        assertThrows(IllegalStateException::class.java) { queued.removeFirst().run() }
        queued.removeFirst().run()
        assertTrue(ran)

        val states = mutableListOf<Any?>()
        val listener = constraints.Listener { states += it }
        // Kind 13 passes the source's state to each listener in the list, once per entry.
        run(listOf(listener, listener), 13, Source("met"))
        assertEquals(listOf("met", "met"), states)
    }

    @Test
    fun feedbackDialogShownOnceAndDismissCallbackRestored() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val options = SentryAndroidOptions()
        var closed = 0
        val previous = Runnable { closed++ }
        // A dismiss callback that was installed earlier and must be kept.
        options.feedbackOptions.h = previous
        val integration = FeedbackShakeIntegration(options)
        // Running kind 24 twice shows only one dialog.
        run(integration, 24, activity)
        run(integration, 24, activity)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getLatestDialog() is q1_2 && ShadowDialog.getLatestDialog().isShowing)
        // The earlier callback is held in f while the dialog is up.
        assertSame(previous, integration.f)

        // Running the installed callback resets e, puts the earlier callback back, runs it once
        // and clears f.
        options.feedbackOptions.h!!.run()
        assertFalse(integration.e)
        assertSame(previous, options.feedbackOptions.h)
        assertEquals(1, closed)
        assertNull(integration.f)

        val live = q1_2(activity)
        // Kind 26 shows a dialog for a live activity.
        run(live, 26, activity)
        assertTrue(live.isShowing)
        // After the activity finishes, neither kind 24 nor kind 26 shows another dialog, so the
        // count stays at 2.
        activity.finish()
        run(integration, 24, activity)
        run(q1_2(activity), 26, activity)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun anrProfileCloseAndChoreographer() {
        val integration = AnrProfilingIntegration(log)
        var closed = false
        // Kind 27 closes the payload, ignores null and logs an IOException as a warning.
        run(integration, 27, d_2 { closed = true })
        run(integration, 27, null)
        run(integration, 27, d_2 { throw IOException() })
        assertTrue(closed)
        assertEquals(listOf("WARNING Failed to close AnrProfileManager"), logged)
        // Exceptions other than IOException propagate.
        assertThrows(IllegalStateException::class.java) { run(integration, 27, d_2 { throw IllegalStateException() }) }

        val collector = Frames()
        // On the main thread, kind 28 stores the Choreographer instance.
        run(collector, 28, log)
        assertSame(Choreographer.getInstance(), collector.j)
        val other = Frames()
        // On a thread without a looper, Choreographer.getInstance fails, so the field stays null
        // and an error is logged.
        Thread { run(other, 28, log) }.apply { start(); join() }
        assertNull(other.j)
        assertTrue(logged.last().startsWith("ERROR Error retrieving Choreographer instance."))
    }

    @Test
    fun breadcrumbReachesTheNativeScope() {
        val options = i6_2().apply { setLogger(log) }
        // A breadcrumb at the epoch carrying INFO, msg, cat and nav.
        val crumb = io.sentry.e_2(Date(0)).apply { i = SentryLevel.INFO; d = "msg"; g = "cat"; e = "nav" }
        val saved = Locale.getDefault()
        // The Turkish default locale checks that lowercasing INFO and formatting the date do not
        // depend on the locale.
        Locale.setDefault(Locale("tr"))
        try {
            // Kind -1 sends the breadcrumb's fields, with the level lowercased and the timestamp
            // in ISO 8601 UTC, to the native scope.
            run(io.sentry.android.ndk.e_2(options), -1, crumb)
        } finally {
            Locale.setDefault(saved)
        }
        val expected = listOf("info", "msg", "cat", "nav", "1970-01-01T00:00:00.000Z")
        assertEquals(expected + null, NativeScope.breadcrumbs.last().toList())

        // With data set, kind 99 puts it into the sixth field as JSON.
        crumb.f["k"] = 1
        run(io.sentry.android.ndk.e_2(options), 99, crumb)
        assertEquals("{\"k\":1}", NativeScope.breadcrumbs.last()[5])

        // A serializer that throws leaves that field null and logs an error.
        options.setSerializer { throw IllegalArgumentException() }
        run(io.sentry.android.ndk.e_2(options), 99, crumb)
        assertEquals(expected + null, NativeScope.breadcrumbs.last().toList())
        assertEquals(listOf("ERROR Breadcrumb data is not serializable."), logged)
    }

    @Test
    fun obfuscatedLambdasReachTheirStandIns() {
        val controller = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java)
        val back = androidx.activity.k0_2()
        // Kind 2 runs before the activity exists, and the back invoker is set once create runs.
        run(androidx.activity.q_2(controller.get()), 2, back)
        controller.create()
        assertSame(controller.get().onBackInvokedDispatcher, back.invoker)

        val sync = IdSync(); val g = G()
        // Each of the following runs passes its payload to the target, as the lists each target
        // records show below.
        run(sync, 5, g)
        val job = BackgroundDownloadJob(); val init = BackgroundDownloadInitializer()
        run(job, 9, init)
        val sg = sg(); val ag = Ag(); val pa = Pa(); val m9 = M9(); val o0 = O0(); val err = PluginErrorDetails()
        val ub = Ub(); val y = Y(); val qd = qd()
        run(sg, 14, ag); run(m9, 15, sg); run(o0, 16, err); run(sg, 17, pa); run(ub, 18, y); run(qd, 19, listOf(1, 2))
        assertEquals(listOf(g), sync.requests)
        assertSame(job, init.startedBy)
        assertEquals(listOf<Any>(ag, pa), sg.reported)
        assertEquals(listOf(sg), m9.reporters)
        assertEquals(listOf(err), o0.errors)
        assertEquals(listOf(y), ub.received)
        assertEquals(listOf<Any>(1, 2), qd.items)
    }

    @Test
    fun sentryExecutorSpanAnrAndAppState() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        executor.submit { Thread.sleep(60_000) }
        // Kind 20 shuts the executor down with a 50 ms timeout. Since termination comes within 5 s
        // while the task sleeps 60 s, the sleeping task must have been interrupted.
        run(d4_2(i6_2().apply { shutdownTimeoutMillis = 50 }), 20, g1_2(executor))
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))

        val ttfd = k1_2(); val ttid = k1_2().apply { finish("ok", 42) }
        // The three-argument form finishes ttfd against ttid, marking it deadline_exceeded at
        // ttid's end time of 42.
        TaskDispatcher(ActivityLifecycleIntegration(), ttfd, ttid).run()
        assertEquals("deadline_exceeded" to 42L, ttfd.status to ttfd.endNanos)

        val options = SentryAndroidOptions()
        val anr = AnrIntegration()
        // Kind 22 hands the options to the watchdog.
        run(anr, 22, options)
        assertSame(options, anr.watchdogOptions)
        val failing = object : AnrIntegration() { override fun d(o: SentryAndroidOptions) = throw IllegalStateException() }
        assertThrows(IllegalStateException::class.java) { run(failing, 22, options) }
        // Neither integration's c is left locked, even after the throw.
        assertFalse(anr.c.isLocked || failing.c.isLocked)

        // After kind 23, moving the process lifecycle to ON_START leaves d false.
        run(f0_2.e, 23, log)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(false, f0_2.e.d)
    }
}
