/*
 * A single callback carrying the number of results.
 */
package melnevex.libv3.listeners;

/**
 * Told how many results a list holds.
 */
public interface ResultCountListener {
    void onResultCount(int count);
}
