package persistence

/** The event store seen as the source of client metrics (the dropped-event counts). */
interface ClientMetricsStore
