/*
 * Shows MenuItem rows in a focusable PopupWindow that drops below an anchor. Callers set a
 * listener and items, then call show. A row click either swaps in that row's sub items, keeping
 * the popup open, or dismisses the popup and reports the pick. The items field always names the
 * list in the current adapter, which the click handler reads.
 */
package melnevex.lib.ui.custom.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Popup list of menu entries shown under an anchor view. The list given to setItems is read when
 * the rows are drawn, so entries added after show() appear too. Picking an entry reports its
 * position and id; an entry with sub items shows them in its place.
 */
public class ActionMenu {

    public interface OnActionListener {
        void onAction(ActionMenu menu, int menuIndex, int actionIndex, List<MenuItem> items);
    }

    private final Context context;
    private final PopupWindow popup;
    private final ListView listView;
    private List<MenuItem> items;
    private OnActionListener listener;

    /**
     * The layout given by layoutId must hold a ListView with the id android.R.id.list. Without
     * one, listView is null and the listener setup below throws.
     */
    public ActionMenu(Context context, int columns, int layoutId) {
        this.context = context;
        View content = LayoutInflater.from(context).inflate(layoutId, null);
        listView = (ListView) content.findViewById(android.R.id.list);
        // With focusable set to true, the popup takes focus, so the list receives touches and the
        // back key dismisses it.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = items.get(position);
                if (item.subItems != null) {
                    setItems(item.subItems);
                    return;
                }
                popup.dismiss();
                if (listener != null) {
                    // Both position and items refer to the list shown now. After entering sub
                    // items, position indexes the sub list, not the top-level one.
                    listener.onAction(ActionMenu.this, position, item.id, items);
                }
            }
        });
    }

    public void setAnimated(boolean animated) {
        // PopupWindow treats -1 as its default animation and 0 as no animation.
        popup.setAnimationStyle(animated ? -1 : 0);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setItems(final List<MenuItem> menuItems) {
        items = menuItems;
        // A fresh adapter per call makes the list redraw from the new entries. getView takes the
        // text from getTitle rather than toString, and a null icon leaves the row without a left
        // drawable.
        listView.setAdapter(new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, android.R.id.text1, menuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                MenuItem item = menuItems.get(position);
                view.setText(item.getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
                return view;
            }
        });
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}
