package trackers

/** Tracks the current [state] of a constraint. */
class Source<T>(@Volatile var state: T)
