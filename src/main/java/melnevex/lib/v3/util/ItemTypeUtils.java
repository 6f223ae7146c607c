/*
 * Maps item type codes to tracker names with a switch; any code outside 1 to 4, such as 0, returns
 * an empty string.
 */
package melnevex.lib.v3.util;

/** Item type codes (1 book, 2 magazine, 3 newspaper, 4 audio) as the names the tracker uses. */
public class ItemTypeUtils {

    public static String getTypeName(int type) {
        switch (type) {
            case 1:
                return "Book";
            case 2:
                return "Magazine";
            case 3:
                return "Newspaper";
            case 4:
                return "Audio";
            default:
                return "";
        }
    }
}
