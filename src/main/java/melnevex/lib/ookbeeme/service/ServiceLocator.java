/*
 * INSTANCE is built eagerly when the class loads, and getInstance always returns that single
 * object.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class ServiceLocator extends ServiceManager {

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }
}
