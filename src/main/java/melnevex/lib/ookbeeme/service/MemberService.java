/*
 * INSTANCE is built eagerly when the class loads, and getInstance always returns that single
 * object.
 */
package melnevex.lib.ookbeeme.service;

/** The back-end entry (ServiceManager) under this name. */
public class MemberService extends ServiceManager {

    private static final MemberService INSTANCE = new MemberService();

    public static MemberService getInstance() {
        return INSTANCE;
    }
}
