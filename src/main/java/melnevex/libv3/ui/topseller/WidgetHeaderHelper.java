/*
 * Builds the header of a widget list: a strip of category labels plus paid and free buttons.
 * Callers attach click and filter listeners, hand over the category widgets, then call refresh to
 * rebuild the strip. Clicks that arrive before a listener is set are ignored.
 */
package melnevex.libv3.ui.topseller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.WidgetInfo;

/**
 * The header of a widget list: a strip of categories and, unless hidden, a paid / free switch.
 */
public class WidgetHeaderHelper {

    public interface ClickListener {
        void onCategoryClick(int index, WidgetInfo widget);
    }

    public interface FilterListener {
        /**
         * priceMode is 0 for the paid button and 1 for the free button.
         */
        void onFilterChanged(int priceMode);
    }

    private final LinearLayout categoryStrip;
    private List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    private ClickListener clickListener;
    private FilterListener filterListener;

    public WidgetHeaderHelper(View container, int layoutId, boolean hideFilter) {
        // With attach set to true, inflate returns the container itself, so the lookups below
        // search the whole container and not just the new layout.
        View header = LayoutInflater.from(container.getContext()).inflate(layoutId, (ViewGroup) container, true);
        categoryStrip = (LinearLayout) header.findViewById(ResourceIds.ViewIds.header_categories);
        View filter = header.findViewById(ResourceIds.ViewIds.header_filter);
        // Hiding the filter only changes its visibility; the paid and free buttons keep their
        // listeners.
        filter.setVisibility(hideFilter ? View.GONE : View.VISIBLE);
        header.findViewById(ResourceIds.ViewIds.header_paid).setOnClickListener(filterClick(0));
        header.findViewById(ResourceIds.ViewIds.header_free).setOnClickListener(filterClick(1));
    }

    /**
     * The listener is looked up at click time, so a filter listener set after construction still
     * gets the clicks.
     */
    private View.OnClickListener filterClick(final int priceMode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterListener != null) {
                    filterListener.onFilterChanged(priceMode);
                }
            }
        };
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setWidgets(List<WidgetInfo> widgets) {
        // Stores the list as given and draws nothing; call refresh to update the strip.
        this.widgets = widgets;
    }

    public void refresh() {
        // Clears the old labels first, so repeated refreshes don't duplicate them.
        categoryStrip.removeAllViews();
        for (int i = 0; i < widgets.size(); i++) {
            // Copied into a final local so each label's listener keeps its own index.
            final int index = i;
            TextView category = new TextView(categoryStrip.getContext());
            category.setText(widgets.get(i).getTitle());
            // Padding values are in pixels, as setPadding takes them.
            category.setPadding(16, 8, 16, 8);
            category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The widget is read from the current list when clicked, so if setWidgets
                        // swaps the list without a refresh, index points into the new list.
                        clickListener.onCategoryClick(index, widgets.get(index));
                    }
                }
            });
            categoryStrip.addView(category);
        }
    }
}
