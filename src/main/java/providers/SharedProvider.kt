/*
 * Creates a main-looper Handler lazily, under Kotlin's default synchronized lazy, and hands that
 * one instance to every get() through the INSTANCE singleton.
 */
package providers

import android.os.Handler
import android.os.Looper
import factory.InstanceFactory

/** Hands out the one Handler on the main thread that all callers share. */
class SharedProvider private constructor() : InstanceFactory {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun get(): Any = handler

    companion object {
        @JvmField val INSTANCE = SharedProvider()
    }
}
