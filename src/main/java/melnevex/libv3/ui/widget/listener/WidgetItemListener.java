/*
 * Callbacks a store widget list raises for its items. Item-level actions receive the AudioBook
 * and, where needed, the product id, while widget-level actions receive the widget key and its
 * ShelfWidget.
 */
package melnevex.libv3.ui.widget.listener;

import android.view.View;

import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.lib.ui.custom.shelf.ShelfWidget;

/**
 * Actions on the items of a store widget list.
 */
public interface WidgetItemListener {
    void onOpenItem(AudioBook book, String productId);
    void onOpenWidget(String key, String productId);
    /**
     * Receives both the book whose row was used and the related book with its index.
     */
    void onOpenRelatedItem(AudioBook book, String productId, AudioBook related, int index);
    void onPreview(AudioBook book);
    void onSeeAll(String key, ShelfWidget widget);
    void onAuthorClick(String key, ShelfWidget widget, int authorId);
    void onReadClick(String key, ShelfWidget widget);
    void onPriceClick(AudioBook book);
    void onBuyWidget(AudioBook book, String productId);
    void onBookmarkClick(AudioBook book);
    void onTagClick(AudioBook book);
    void onRateClick(AudioBook book);
    void onRecommendClick(AudioBook book);
    void onAddToLibrary(AudioBook book);
    void onListenClick(AudioBook book);
    /**
     * Also passes the tapped view.
     */
    void onItemClick(AudioBook book, View view);
}
