/*
 * INSTANCE is built eagerly when the class loads, and getInstance always returns that one object.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class MeService extends ServiceManager {

    private static final MeService INSTANCE = new MeService();

    public static MeService getInstance() {
        return INSTANCE;
    }
}
