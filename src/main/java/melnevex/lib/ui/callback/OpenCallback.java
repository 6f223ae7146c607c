/*
 * A single yes-or-no check that callers consult before opening, answered through canOpen.
 */
package melnevex.lib.ui.callback;

/** Asked before an issue is opened: may it still open? */
public interface OpenCallback {
    boolean canOpen();
}
