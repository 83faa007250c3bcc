/*
 * Holds a kind tag and a value. get() casts the value to InstanceFactory for every kind, so it
 * works only when value is a factory.
 */
package delegates

import factory.InstanceFactory

/**
 * Holds a value whose use depends on kind: 12 is the software-keyboard controller before API 30
 * (the value is its view); 20 hands out what the held factory makes.
 */
class TaggedDelegate(val kind: Int, val value: Any?) : InstanceFactory {
    override fun get(): Any? = (value as InstanceFactory).get()
}
