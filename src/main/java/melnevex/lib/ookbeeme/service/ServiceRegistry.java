/*
 * A singleton under this name; like any ServiceManager instance, it hands out the same static
 * session and API objects.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class ServiceRegistry extends ServiceManager {

    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }
}
