/*
 * Java interface whose get() returns a value each time it is called.
 */
package inject;

/** Supplies a value on demand. */
public interface Provider {
    Object get();
}
