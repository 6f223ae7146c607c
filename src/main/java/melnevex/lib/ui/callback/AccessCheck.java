/*
 * Adapts OpenCallback for callers that implement isActive: canOpen answers with whatever isActive
 * returns at each call.
 */
package melnevex.lib.ui.callback;

/** The OpenCallback under the shelf's name: the open goes on while the request is active. */
public abstract class AccessCheck implements OpenCallback {
    public abstract boolean isActive();

    @Override
    public boolean canOpen() {
        return isActive();
    }
}
