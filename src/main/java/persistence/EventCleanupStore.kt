package persistence

/** The event store seen as the owner of the cleanup of events too old to send. */
interface EventCleanupStore
