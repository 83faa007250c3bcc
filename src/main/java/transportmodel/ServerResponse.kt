/*
 * Parses the upload response body and returns the first nextRequestWaitMillis it finds, skipping
 * any other fields.
 */
package transportmodel

import android.util.JsonReader
import java.io.BufferedReader
import java.io.IOException

/** The upload endpoint's answer: how long to wait before the next request. */
class ServerResponse(val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads {"nextRequestWaitMillis": n}, the number given bare or as a string. */
        @JvmStatic
        fun parse(reader: BufferedReader): ServerResponse {
            val json = JsonReader(reader)
            json.beginObject()
            while (json.hasNext()) {
                // nextLong also accepts a quoted number, so "42" reads as 42. The rest of the
                // object is left unread.
                if (json.nextName() == "nextRequestWaitMillis") return ServerResponse(json.nextLong())
                json.skipValue()
            }
            // Reached when the object ends without the field, for example for an empty object {}.
            throw IOException("Response is missing nextRequestWaitMillis field.")
        }
    }
}
