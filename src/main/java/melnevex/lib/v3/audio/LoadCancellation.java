/*
 * Lets a loader check whether its work has been cancelled.
 */
package melnevex.lib.v3.audio;

public interface LoadCancellation {

    boolean isCancelled();
}
