/*
 * INSTANCE is built eagerly when the class loads, and getInstance always returns that single
 * object.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class ServiceContext extends ServiceManager {

    private static final ServiceContext INSTANCE = new ServiceContext();

    public static ServiceContext getInstance() {
        return INSTANCE;
    }
}
