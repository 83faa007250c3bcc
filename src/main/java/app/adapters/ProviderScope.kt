package app.adapters

/** The container an [InstanceProvider] is asked from. */
interface ProviderScope
