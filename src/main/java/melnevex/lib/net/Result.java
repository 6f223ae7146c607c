/*
 * Holds one value, set once at construction and returned unchanged by get.
 */
package melnevex.lib.net;

/** A value a request already holds. */
public class Result<T> {
    private final T value;

    public Result(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
