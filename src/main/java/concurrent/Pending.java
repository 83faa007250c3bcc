/*
 * A CompletableFuture with set and setException. Only the call that completes it first returns
 * true; later calls return false and change nothing.
 */
package concurrent;

import java.util.concurrent.CompletableFuture;

/** A future completed from outside, with a value or with an exception. */
public class Pending extends CompletableFuture<Object> {
    public boolean set(Object value) {
        return complete(value);
    }

    public boolean setException(Exception exception) {
        return completeExceptionally(exception);
    }
}
