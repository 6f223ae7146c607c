/*
 * Contract for row data; getIconResId answers an Android resource id.
 */
package melnevex.libv3.ui.base;

/** What an ItemView shows: an icon and a title. */
public interface ItemData {

    int getIconResId();

    String getTitle();
}
