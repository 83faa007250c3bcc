/*
 * Holds one volatile value that changes only through compare-and-set on a shared field updater.
 */
package stateflow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sentinel.Sentinels;

/** A lock-free state cell; a null state is stored as {@link Sentinels#NULL}. */
public class AtomicState {
    public static final AtomicReferenceFieldUpdater<AtomicState, Object> VALUE =
            AtomicReferenceFieldUpdater.newUpdater(AtomicState.class, Object.class, "value");

    private volatile Object value;

    public AtomicState(Object initial) {
        value = initial == null ? Sentinels.NULL : initial;
    }

    /**
     * The comparison is by reference, so expect must be the very object stored, including
     * Sentinels.NULL for a null state.
     */
    public boolean compareAndSet(Object expect, Object update) {
        return VALUE.compareAndSet(this, expect, update);
    }
}
