/*
 * Writes values recursively through an Android JsonWriter wrapped around writer. Strings,
 * booleans, numbers, maps, iterables and arrays map straight to JSON. Any other class is converted
 * by its value encoder, else by its object encoder, else by the fallback, and the result is
 * written again. finish flushes the JsonWriter into writer.
 */
package jsonencoding

import android.util.JsonWriter
import java.io.Writer

/** Streams values as JSON into [writer], using the encoders of an [EncoderConfig] for other classes. */
class JsonValueWriter(
    @JvmField val writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val fallbackEncoder: (Any) -> Map<String, Any?>,
    private val ignoreNulls: Boolean,
) {
    private val json = JsonWriter(writer)

    fun writeValue(value: Any?): JsonValueWriter {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> {
                json.beginObject()
                for ((name, field) in value) {
                    // With ignoreNulls, {"a": null, "b": 1} is written as {"b":1}; without it,
                    // "a": null is kept.
                    if (field == null && ignoreNulls) continue
                    // Keys are written with toString, so a map keyed by the number 1 gives the
                    // name "1".
                    json.name(name.toString())
                    writeValue(field)
                }
                json.endObject()
            }
            is Iterable<*> -> {
                json.beginArray()
                value.forEach { writeValue(it) }
                json.endArray()
            }
            is Array<*> -> writeValue(value.asList())
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                // Lookup is by exact class, so a subclass of a registered class is not matched and
                // goes to the fallback.
                writeValue(if (valueEncoder != null) valueEncoder(value) else (objectEncoders[value.javaClass] ?: fallbackEncoder)(value))
            }
        }
        return this
    }

    /** Pushes what is written so far into [writer]. */
    fun finish() = json.flush()
}
