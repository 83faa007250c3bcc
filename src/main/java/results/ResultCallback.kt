package results

/** Receives the result of an activity launched for one (for example the URI a picker chose). */
fun interface ResultCallback<T> {
    fun onResult(uri: T)
}
