/*
 * Builds one component instance for the scope that asks for it, which may be null.
 */
package app.adapters

/** Makes the instance of a component for the scope that asks for it. */
fun interface InstanceProvider {
    fun provide(scope: ProviderScope?): Any?
}
