// Stand-in for Sentry's obfuscated io.sentry.android.core.anr.d_2 (the ANR profile manager; Sentry is not
// served here): closing it closes the store it writes profiles to.
package io.sentry.android.core.anr;

import java.io.Closeable;
import java.io.IOException;

public class d_2 implements Closeable {
    private final Closeable store;

    public d_2(Closeable store) {
        this.store = store;
    }

    @Override
    public void close() throws IOException {
        store.close();
    }
}
