/*
 * Shows the AudioBook items in a ListView built in code, with an ArrayAdapter whose getView binds
 * each row. Taps go to two listeners in three ways: the cover goes to the SearchResultListener
 * with the book's link, the price goes to the WidgetItemListener's price handler, and the rest of
 * the row goes to its item handler. The list and the listeners are fixed at construction. Both
 * getView and the item click read the list by position, so it must not change while the list is
 * shown.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.SearchResultListener;
import melnevex.libv3.ui.widget.listener.WidgetItemListener;

/**
 * The audio books found by a search. A tap on a row plays its sample, the cover opens the book's
 * detail and the price button its price list.
 */
public class SearchWidgetsFragment extends Fragment {

    private final List<AudioBook> items;
    private final SearchResultListener resultListener;
    private final WidgetItemListener itemListener;
    /**
     * Used as the context for the list view, the adapter and row inflation.
     */
    private final Activity activity;

    public SearchWidgetsFragment(List<AudioBook> items, int type, String query, SearchResultListener resultListener,
                                 WidgetItemListener itemListener, Activity activity) {
        this.items = items;
        this.resultListener = resultListener;
        this.itemListener = itemListener;
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(activity);
        // The adapter never inflates resource id 0, because getView is overridden and inflates
        // search_widget_item itself.
        listView.setAdapter(new ArrayAdapter<AudioBook>(activity, 0, items) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row is reused as it is; every view in it is rebound below.
                if (row == null) {
                    row = LayoutInflater.from(activity).inflate(ResourceIds.LayoutIds.search_widget_item, parent, false);
                }
                // Final so the click handlers refer to this position's book, not the one a
                // recycled row showed before.
                final AudioBook book = items.get(position);
                ((TextView) row.findViewById(ResourceIds.ViewIds.audio_title)).setText(book.getTitle());
                ((TextView) row.findViewById(ResourceIds.ViewIds.audio_author)).setText(book.getAuthorName());
                ImageView cover = (ImageView) row.findViewById(ResourceIds.ViewIds.audio_cover);
                // The image loads into the cover asynchronously, so a recycled row's ImageView is
                // asked for a new URL.
                ImageLoader.getInstance().displayImage(book.getImageUrl(), cover);
                // Clickable cover and price views take their own taps, so those taps do not reach
                // the list's item click.
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resultListener.onItemSelected(book.getLink(), book);
                    }
                });
                TextView price = (TextView) row.findViewById(ResourceIds.ViewIds.audio_price);
                price.setText(book.getPriceText());
                price.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onPriceClick(book);
                    }
                });
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes along the tapped row view together with the book at the same position.
                itemListener.onItemClick(items.get(position), view);
            }
        });
        return listView;
    }
}
