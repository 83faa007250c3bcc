/*
 * Each subclass adds only its type to the level. Code that decides whether one state may replace
 * another tells the rules apart by which subclass a state is.
 */
package status

/** A state with a level; which kind it is decides what may replace it. */
abstract class Status(val level: Int)

/** No state yet: any state may follow. */
class EmptyStatus private constructor() : Status(0) {
    companion object {
        /**
         * EmptyStatus has a single shared instance at level 0, and its private constructor keeps
         * it the only one.
         */
        @JvmField val INSTANCE = EmptyStatus()
    }
}

/** Cleared: any state may follow. */
class ResetStatus(level: Int) : Status(level)

/** Replaced only by a state of a strictly higher level. */
class RankedStatus(level: Int) : Status(level)

/** Never replaced. */
class FinalStatus(level: Int) : Status(level)
