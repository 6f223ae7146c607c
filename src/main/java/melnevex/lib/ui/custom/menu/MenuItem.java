/*
 * Holds an entry's id, title, icon and optional sub items. ActionMenu reads the package-private
 * fields directly, and a non-null subItems list makes a click open those items instead of
 * reporting the id.
 */
package melnevex.lib.ui.custom.menu;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One entry of an ActionMenu; an entry with sub items opens them instead of acting.
 */
public class MenuItem {
    final int id;
    private final String title;
    final Drawable icon;
    List<MenuItem> subItems;

    public MenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public void setSubItems(List<MenuItem> subItems) {
        this.subItems = subItems;
    }

    public String getTitle() {
        return title;
    }
}
