/*
 * A BookItemView for ranked lists that adds public names for binding row data and setting the
 * row's place; both forward to the base view.
 */
package melnevex.libv3.ui.topseller.item;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;

import melnevex.libv3.listener.ShopActionListener;
import melnevex.libv3.ui.feature.shopitem.BookItemView;
import melnevex.libv3.ui.feature.shopitem.WidgetItemData;

/**
 * A shop row of a ranked list: the item's row with its place in the list.
 */
public class TopSellerItemView extends BookItemView {

    public TopSellerItemView(Context context, SpiceManager spiceManager, ShopActionListener callback, int type) {
        super(context, spiceManager, callback, type);
    }

    public void bind(WidgetItemData data) {
        bindData(data);
    }

    /**
     * Passes the place unchanged to setIndex.
     */
    public void setPosition(int position) {
        setIndex(position);
    }
}
