/*
 * Gives ServiceManager's accessors a singleton of their own under this name; every accessor still
 * returns the shared static objects.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class ServiceProvider extends ServiceManager {

    private static final ServiceProvider INSTANCE = new ServiceProvider();

    public static ServiceProvider getInstance() {
        return INSTANCE;
    }
}
