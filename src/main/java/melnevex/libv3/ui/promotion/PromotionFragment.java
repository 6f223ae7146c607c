/*
 * Lists the items of the "promotion" widget. Selecting one passes its item code, with the
 * promotion_share_before_get_book key, to the store action listener.
 */
package melnevex.libv3.ui.promotion;

import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.tab.WidgetListFragment;

/**
 * The promotions: a tap starts "share to get the book" for the promotion's code.
 */
public class PromotionFragment extends WidgetListFragment {
    @Override
    protected String getWidgetCode() {
        return "promotion";
    }

    @Override
    protected void onItemSelected(WidgetInfo widget, int position) {
        // Uses only the widget's item code and ignores the position.
        DialogManager.getInstance().getStoreActionListener().onPromotionShare(widget.getItemCode(), "promotion_share_before_get_book");
    }
}
