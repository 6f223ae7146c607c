package melnevex.lib.data;

/** The signed-in account as the library store holds it (null = none). */
public class AccountInfo {
}
