// Stand-in for Sentry's obfuscated io.sentry.cache.tape.e_2 (Sentry is not served here): an object queue
// kept in a queue file, its elements turned to and from bytes by a converter.
package io.sentry.cache.tape;

import java.io.IOException;
import java.io.OutputStream;

public final class e_2 {
    /** Turns queue elements to and from their bytes. */
    public interface Converter {
        Object from(byte[] bytes) throws IOException;

        void toStream(Object value, OutputStream out) throws IOException;
    }

    public final j a;
    public final Converter b;

    public e_2(j queueFile, Converter converter) {
        a = queueFile;
        b = converter;
    }
}
