// Stand-in for the obfuscated androidx.biometric.e_2, an R8-merged class (not served here). Built with kind
// 17 it is a new Sentry propagation context (b trace id, c span id); with b url, c request body and
// d API key filled in it is the transport's HTTP request.
package androidx.biometric;

import java.util.UUID;

public final class e_2 {
    public final int a;
    public Object b;
    public Object c;
    public Object d;

    public e_2(int kind) {
        a = kind;
        if (kind == 17) {
            b = UUID.randomUUID().toString().replace("-", "");
            c = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
    }
}
