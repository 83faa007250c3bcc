/*
 * Converts map values to and from UTF-8 JSON bytes for a queue. Reading parses one JSON object
 * into a key-to-value map, and writing serializes through the target's serializer.
 */
package support

import io.sentry.cache.g_2
import io.sentry.cache.tape.e_2
import org.json.JSONObject
import java.io.OutputStream

/**
 * Mode 24: the converter of the breadcrumb queue of a scope observer ([target]); a breadcrumb's
 * fields are kept as the JSON text that the observer's options serialize them to.
 */
class IndexedTask(@JvmField val mode: Int, @JvmField val target: Any?) : e_2.Converter {
    override fun from(bytes: ByteArray): Any? {
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // Only top-level keys are split out: nested objects stay JSONObject values, and a JSON
        // null becomes JSONObject.NULL.
        return json.keys().asSequence().associateWith { json.get(it) }
    }

    override fun toStream(value: Any?, out: OutputStream) {
        @Suppress("UNCHECKED_CAST")
        out.write((target as g_2).a.serializer.b(value as Map<String, Any?>).toByteArray(Charsets.UTF_8))
    }
}
