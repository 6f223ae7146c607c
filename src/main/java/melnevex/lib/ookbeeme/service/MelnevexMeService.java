/*
 * INSTANCE is built eagerly when the class loads, and getInstance always returns that same single
 * object.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class MelnevexMeService extends ServiceManager {

    private static final MelnevexMeService INSTANCE = new MelnevexMeService();

    public static MelnevexMeService getInstance() {
        return INSTANCE;
    }
}
