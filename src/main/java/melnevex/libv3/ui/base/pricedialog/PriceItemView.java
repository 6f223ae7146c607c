/*
 * A FrameLayout that inflates price_item_view into itself and keeps its row, text, button and
 * divider views, which the price list fills through setters. Each of the three state setters
 * overwrites the row background, so the last one called wins. They never touch the divider, which
 * the two section setters show or hide on their own.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.BookInfo;

/**
 * One price row of the price list: title, payment method and a buy button carrying the price.
 * Single issues, subscriptions and the selected row have their own background.
 */
public class PriceItemView extends FrameLayout {

    private final View row;
    private final TextView titleText;
    private final TextView methodText;
    private final Button buyButton;
    private final View divider;

    public PriceItemView(Context context) {
        super(context);
        // With attachToRoot true, the inflated views become children of this view, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.price_item_view, this, true);
        row = findViewById(ResourceIds.ViewIds.price_row);
        titleText = (TextView) findViewById(ResourceIds.ViewIds.price_title);
        methodText = (TextView) findViewById(ResourceIds.ViewIds.price_method);
        buyButton = (Button) findViewById(ResourceIds.ViewIds.buy_button);
        divider = findViewById(ResourceIds.ViewIds.section_divider);
    }

    public void showSectionDivider() {
        divider.setVisibility(VISIBLE);
    }

    public void hideSectionDivider() {
        divider.setVisibility(GONE);
    }

    /**
     * Only the magazine name is used, as the buy button's content description for accessibility
     * services.
     */
    public void setBook(BookInfo book) {
        buyButton.setContentDescription(book.getMagazineName());
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setPaymentMethod(String method) {
        methodText.setText(method);
    }

    public void setPriceText(String priceText) {
        buyButton.setText(priceText);
    }

    /**
     * Fixed colours are built in code here rather than read from resources.
     */
    public void setSelectedState() {
        row.setBackgroundColor(Color.rgb(0xbb, 0xde, 0xfb));
    }

    public void setSubscriptionState() {
        row.setBackgroundColor(Color.rgb(0xff, 0xf3, 0xe0));
    }

    /**
     * Transparent lets the parent's background show through, undoing either of the two states
     * above.
     */
    public void setNormalState() {
        row.setBackgroundColor(Color.TRANSPARENT);
    }
}
