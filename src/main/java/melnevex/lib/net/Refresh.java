/*
 * Type tells where a refreshed answer came from: the cache or the network.
 */
package melnevex.lib.net;

/** What a refreshed answer came from. */
public class Refresh {
    public enum Type {
        Cache, Network
    }
}
