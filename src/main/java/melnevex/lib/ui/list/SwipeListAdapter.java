/*
 * Backs a swipe list of strings. Each row is inflated from item_swipe and its text is set from the
 * item. The row's delete button passes the row position to the subclass through onDeleteClick. The
 * adapter keeps its own copy of the strings, so setItems replaces the whole list at once.
 */
package melnevex.lib.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.R;

/** Rows of names that swipe open to show a delete button. */
public abstract class SwipeListAdapter extends BaseSwipeAdapter {

    private final Context context;
    private List<String> items = new ArrayList<>();

    public SwipeListAdapter(Context context, List<String> items) {
        this.context = context;
        setItems(items);
    }

    public abstract void onDeleteClick(View clickedView, int position);

    public void setItems(List<String> items) {
        // The list is copied, so later changes to the caller's list don't change the rows. A null
        // list throws here. Nothing here tells the list view to redraw.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id, whatever its position.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_swipe, parent, false);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        ((TextView) convertView.findViewById(R.id.swipe_text)).setText(items.get(position));
        // The listener is set again on every fill, so a recycled view reports the position it
        // shows now, not the one it was made for.
        convertView.findViewById(R.id.swipe_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClick(v, position);
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted or removed before it.
        return position;
    }
}
