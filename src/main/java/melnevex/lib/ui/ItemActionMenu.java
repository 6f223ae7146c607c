/*
 * Builds a popup menu on an anchor view with Open, Detail, Delete and Edit entries, and on show
 * routes the picked entry to one method of the caller's OnActionListener by its item id. The
 * constructor only fills the menu. Nothing is shown or listened for until show runs, and each call
 * to show replaces the earlier click listener.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import melnevex.lib.R;
import melnevex.lib.ui.list.item.ListItem;

/** The overflow menu of a list row: Open, Detail, Delete, Download. */
public class ItemActionMenu {

    public interface OnActionListener {
        void onOpen();

        void onDetail();

        void onDelete();

        void onEdit();
    }

    private final PopupMenu menu;

    public ItemActionMenu(Activity activity, View anchor, ListItem<?> item) {
        menu = new PopupMenu(activity, anchor);
        // Ids 0 to 3 also serve as order values, so the entries appear in the same order in which
        // the switch in show tests them.
        menu.getMenu().add(0, 0, 0, R.string.menu_open);
        menu.getMenu().add(0, 1, 1, R.string.menu_detail);
        menu.getMenu().add(0, 2, 2, R.string.menu_delete);
        menu.getMenu().add(0, 3, 3, R.string.menu_edit);
    }

    public void show(final OnActionListener listener) {
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 0:
                        listener.onOpen();
                        break;
                    case 1:
                        listener.onDetail();
                        break;
                    case 2:
                        listener.onDelete();
                        break;
                    // Id 3 lands here, as would any id not listed above, so onEdit is the
                    // fallback.
                    default:
                        listener.onEdit();
                }
                return true;
            }
        });
        menu.show();
    }
}
