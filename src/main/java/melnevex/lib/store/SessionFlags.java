/*
 * One static field shared by the whole process, with no synchronization.
 */
package melnevex.lib.store;

/** Set when the session changed and screens must reload. */
public class SessionFlags {

    public static boolean dirty;
}
