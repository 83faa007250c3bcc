// Stand-in for Sentry's obfuscated queue file io.sentry.cache.tape.j (Sentry is not served here). Layout:
// the element count, then each element as its length and bytes. A file that does not hold exactly
// that is refused.
package io.sentry.cache.tape;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class j {
    public final File a;
    public final RandomAccessFile b;
    public final int c;
    public int d;

    /** Opens the file for the queue. */
    public static RandomAccessFile v(File file) throws IOException {
        return new RandomAccessFile(file, "rwd");
    }

    /** A new (empty) file gets an empty queue; the queue keeps at most maxElements. */
    public j(File file, RandomAccessFile raf, int maxElements) throws IOException {
        a = file;
        b = raf;
        c = maxElements;
        long length = raf.length();
        if (length == 0) {
            raf.writeInt(0);
            return;
        }
        int count = length < 4 ? -1 : raf.readInt();
        int read = 0;
        long position = 4;
        while (read < count && position + 4 <= length) {
            raf.seek(position);
            position += 4 + raf.readInt();
            read++;
        }
        if (count < 0 || read != count || position != length) {
            throw new IOException("Corrupt queue file " + file);
        }
        d = count;
    }
}
