/*
 * Packs many unrelated deferred jobs into one Runnable. The constructor stores a target, an
 * integer kind and a payload, and run() switches on kind, casts both objects and performs that
 * job. The job is chosen only by the integer, so a kind paired with objects of the wrong types
 * fails with a ClassCastException when run() executes, not when the object is built. Many kinds
 * only forward both objects to a static helper. Others hold their own logic. Kind 24 creates a
 * kind 25 dispatcher as a dismiss callback, and the two share flag e and field f on the same
 * integration.
 */
package app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import android.view.Choreographer
import android.webkit.WebView

import androidx.activity.k0_2
import androidx.activity.q_2

import callbacks.Holder
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.velvilia.app.plugins.YandexMapKitPlugin
import com.yandex.mapkit.offline_cache.internal.BackgroundDownloadInitializer
import com.yandex.mapkit.offline_cache.internal.BackgroundDownloadJob

import concurrent.Pending
import concurrent.PriorityRunnable
import constraints.Listener
import executors.Guard
import fonts.Consumer
import inject.Provider
import io.appmetrica.analytics.idsync.impl.G
import io.appmetrica.analytics.impl.Ag
import io.appmetrica.analytics.impl.M9
import io.appmetrica.analytics.impl.O0
import io.appmetrica.analytics.impl.Pa
import io.appmetrica.analytics.impl.Ub
import io.appmetrica.analytics.impl.Y
import io.appmetrica.analytics.impl.qd
import io.appmetrica.analytics.impl.sg
import io.appmetrica.analytics.plugins.PluginErrorDetails
import io.sentry.ILogger
import io.sentry.SentryLevel
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.f0_2
import io.sentry.android.core.q1_2
import io.sentry.d4_2
import io.sentry.g1_2
import io.sentry.i6_2
import io.sentry.k1_2
import io.sentry.ndk.NativeScope
import launch.Launcher
import model.Event
import processing.Entry
import processing.Registry
import trackers.Source
import util.Formatting

import java.io.IOException
import java.util.Locale
import java.util.concurrent.Callable

import org.apache.cordova.NativeToJsMessageQueue

/**
 * Runnable that performs one of several deferred tasks, selected by [kind],
 * on the given [target] and [payload].
 */
class TaskDispatcher(
    val target: Any?,
    val kind: Int,
    val payload: Any?,
) : Runnable {
    /**
     * The integration argument is not stored. This builds a kind 21 job whose target is first and
     * whose payload is second, in the order the static call in run() uses.
     */
    constructor(integration: ActivityLifecycleIntegration, first: k1_2, second: k1_2) : this(first, 21, second)

    /**
     * Any kind outside 0 to 28 falls into the else branch and is handled as a breadcrumb job.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val slot = target as ProviderSlot
                val value = payload as Provider

                // A slot accepts one provider. A second call finds a provider other than
                // EMPTY_PROVIDER and throws IllegalStateException.
                check(slot.provider === ProviderSlot.EMPTY_PROVIDER) { "provide() can be called only once." }

                // Under the slot's lock, the handler is read and cleared in the same step that
                // stores the provider. A handler taken here is therefore invoked once, and outside
                // the lock.
                val waiting = synchronized(slot) {
                    val handler = slot.handler
                    slot.handler = null
                    slot.provider = value
                    handler
                }
                // The waiting handler receives the provider outside the lock.
                waiting?.invoke(value)
            }

            1 -> {
                val collector = target as Collector
                val provider = payload as Provider

                synchronized(collector) {
                    // While values is still null, the provider is queued unresolved in pending.
                    // Once values exists, provider.get() is called at once inside the lock and its
                    // result is appended.
                    if (collector.values == null) {
                        collector.pending.add(provider)
                    } else {
                        collector.values!!.add(provider.get())
                    }
                }
            }

            2 -> q_2.`_access$addObserverForBackInvoker`(target as q_2, payload as k0_2)
            3 -> {
                val wrapper = target as PriorityRunnable
                val runnable = payload as Runnable

                // The wrapper's priority and, when present, its StrictMode policy are applied to
                // the current thread before the wrapped runnable. The code leaves them in place
                // after the runnable returns.
                Process.setThreadPriority(wrapper.threadPriority)
                wrapper.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                runnable.run()
            }

            4 -> {
                val task = target as Callable<*>
                val pending = (payload as Holder).future as Pending

                // The callable's result completes the pending future. An Exception completes it
                // exceptionally instead, while an Error propagates out of run() and leaves the
                // future untouched.
                try {
                    pending.set(task.call())
                } catch (e: Exception) {
                    pending.setException(e)
                }
            }

            5 -> {
                io.appmetrica.analytics.idsync.impl.q_2.a(
                    target as io.appmetrica.analytics.idsync.impl.q_2,
                    payload as G,
                )
            }

            6 -> {
                val registry = target as Registry
                val event = payload as Event

                // Every listener is told the event ran, with false as the second argument. The
                // loop holds registry.lock for its whole length.
                synchronized(registry.lock) {
                    for (listener in registry.listeners) {
                        listener.onExecuted(event, false)
                    }
                }
            }

            7 -> {
                (target as MockCordovaWebViewImpl.CapacitorEvalBridgeMode).onNativeToJsMessageAvailable(
                    payload as NativeToJsMessageQueue,
                )
            }

            8 -> YandexMapKitPlugin.logMapDiagnostics(target as YandexMapKitPlugin, payload as WebView)
            9 -> {
                BackgroundDownloadJob.a(target as BackgroundDownloadJob, payload as BackgroundDownloadInitializer)
            }

            10 -> {
                val launcher = target as Launcher
                val entry = payload as Entry

                // Stops the entry through the launcher's registry, passing the constant 3 as the
                // second argument.
                launcher.registry.stop(entry, 3)
            }

            11 -> {
                val consumer = target as Consumer
                val typeface = payload as Typeface

                consumer.accept(typeface)
            }

            12 -> {
                val guard = target as Guard
                val task = payload as Runnable

                // scheduleNext() sits in finally, so the guard moves on even when the task throws.
                // The task's exception still propagates to the caller.
                try {
                    task.run()
                } finally {
                    guard.scheduleNext()
                }
            }
            13 -> {
                val listeners = target as List<Listener>
                val source = payload as Source<Any?>

                // source.state is read again for each listener, so a change during the loop
                // reaches only the listeners that come after it.
                for (listener in listeners) {
                    listener.onChanged(source.state)
                }
            }

            // Kinds 14 through 19 only cast and forward both objects to static helpers. The
            // expected types differ per kind, so the number must match the objects passed.
            14 -> {
                M9.a(target as sg, payload as Ag)
            }
            15 -> {
                M9.a(target as M9, payload as sg)
            }
            16 -> {
                O0.a(target as O0, payload as PluginErrorDetails)
            }
            17 -> {
                Pa.a(target as sg, payload as Pa)
            }
            18 -> {
                Ub.a(target as Ub, payload as Y)
            }
            19 -> {
                qd.a(target as qd, payload as List<*>)
            }
            20 -> {
                // The payload is called with the shutdownTimeoutMillis value read from the object
                // that scopes.k() returns.
                val scopes = target as d4_2
                (payload as g1_2).a(scopes.k().shutdownTimeoutMillis)
            }
            21 -> {
                ActivityLifecycleIntegration.h(target as k1_2, payload as k1_2)
            }
            22 -> {
                val integration = target as AnrIntegration
                val options = payload as SentryAndroidOptions

                // A token from integration.c.a() is obtained before the work and closed on both
                // the success path and the failure path, which gives the same effect as
                // try-with-resources.
                val token = integration.c.a()
                try {
                    val closed = integration.b
                    // integration.d(options) runs only while b is false. When b is true the token
                    // is still closed.
                    if (!closed) {
                        integration.d(options)
                    }
                } catch (throwable: Throwable) {
                    // If closing also fails, that error is attached as suppressed, so the original
                    // throwable is the one rethrown.
                    try {
                        token.close()
                    } catch (closeThrowable: Throwable) {
                        throwable.addSuppressed(closeThrowable)
                    }
                    throw throwable
                }
                token.close()
            }
            23 -> {
                val scope = target as f0_2
                val logger = payload as ILogger

                scope.h(logger)
            }
            24 -> {
                val integration = target as FeedbackShakeIntegration
                val activity = payload as Activity

                // Runs only when e is false and the activity is neither finishing nor destroyed.
                // Because e is set before the dialog is shown and cleared only by kind 25 or by
                // the catch block, repeated calls in between do nothing.
                if (!integration.e && !activity.isFinishing && !activity.isDestroyed) {
                    try {
                        integration.e = true
                        // The existing callback h is saved in f, and a kind 25 dispatcher holding
                        // it is installed in its place. Dismissing the dialog therefore resets e,
                        // restores h and runs the saved callback.
                        val previousCallback = integration.c.feedbackOptions.h
                        integration.f = previousCallback
                        val onDismissCallback = TaskDispatcher(integration, 25, previousCallback)
                        integration.c.feedbackOptions.h = onDismissCallback
                        q1_2(activity).show()
                    } catch (throwable: Throwable) {
                        // On failure the state is rolled back in the same order it was set: e is
                        // cleared, the saved callback is restored to h and f is released. The
                        // error is then logged, not rethrown.
                        integration.e = false
                        integration.c.feedbackOptions.h = integration.f
                        integration.f = null
                        integration.c.logger
                            .i(
                                SentryLevel.ERROR,
                                "Failed to show feedback dialog on shake.",
                                throwable,
                            )
                    }
                }
            }
            // The saved callback is written back to h before it runs, so h no longer points at
            // this dispatcher. A null callback is restored as null and skipped.
            25 -> {
                val integration = target as FeedbackShakeIntegration
                val onDismissCallback = payload as Runnable?

                integration.e = false
                integration.c.feedbackOptions.h = onDismissCallback

                onDismissCallback?.run()

                // f is cleared only after the callback returns; if the callback throws, f keeps
                // its value.
                integration.f = null
            }
            26 -> {
                val dialog = target as q1_2
                val activity = payload as Activity

                // The dialog is shown only while the activity can still display it; otherwise this
                // kind does nothing.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    dialog.show()
                }
            }

            27 -> {
                val integration = target as AnrProfilingIntegration
                // A null payload is skipped. An IOException from close() is logged at WARNING and
                // swallowed, while other throwables propagate.
                val anrProfileManager = payload as io.sentry.android.core.anr.d_2?

                anrProfileManager?.let {
                    try {
                        it.close()
                    } catch (e: IOException) {
                        integration.i.j(SentryLevel.WARNING, "Failed to close AnrProfileManager")
                    }
                }
            }

            28 -> {
                val frameMetricsCollector = target as io.sentry.android.core.internal.util.q_2
                val logger = payload as ILogger

                try {
                    // Choreographer.getInstance() throws on a thread without a Looper. In that
                    // case j keeps its previous value and the error is logged, not rethrown.
                    frameMetricsCollector.j = Choreographer.getInstance()
                } catch (t: Throwable) {
                    logger.i(
                        SentryLevel.ERROR,
                        "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.",
                        t,
                    )
                }
            }

            else -> {
                val adapter = target as io.sentry.android.ndk.e_2
                val breadcrumb = payload as io.sentry.e_2

                val options: i6_2 = adapter.a
                // Locale.ROOT keeps the lowercased level name the same on every device locale. A
                // null level stays null and is passed on as null.
                val level = breadcrumb.i?.name?.lowercase(Locale.ROOT)
                val message = Formatting.format(breadcrumb.b())
                var data: String? = null
                try {
                    // Data is serialized only when breadcrumb.f is non-empty. An empty f, or a
                    // serialization error that is logged, leaves data null, and the breadcrumb is
                    // still sent.
                    data =
                        if (!breadcrumb.f.isEmpty()) options.serializer.b(breadcrumb.f) else null
                } catch (e: Throwable) {
                    options.logger.f(SentryLevel.ERROR, e, "Breadcrumb data is not serializable.")
                }
                val type = breadcrumb.d
                val category = breadcrumb.g
                val origin = breadcrumb.e
                // All six values are passed to the native scope, and any of them may be null.
                NativeScope.nativeAddBreadcrumb(level, type, category, origin, message, data)
            }
        }
    }
}
