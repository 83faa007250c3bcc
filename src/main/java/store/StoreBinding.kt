/*
 * Each get() sets the store's handler from another factory and returns the same store; a
 * non-Handler result fails the cast.
 */
package store

import android.os.Handler
import androidx.emoji2.text.o_2
import factory.InstanceFactory

/** Makes the store ready for use: binds it to the handler its callbacks are posted on. */
class StoreBinding(private val store: o_2, private val handler: InstanceFactory) : InstanceFactory {
    override fun get(): Any {
        store.handler = handler.get() as Handler
        return store
    }
}
