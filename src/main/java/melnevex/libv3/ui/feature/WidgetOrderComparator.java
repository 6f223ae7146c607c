/*
 * Sorts WidgetInfo entries in ascending order of getOrder, so lower order numbers come first.
 */
package melnevex.libv3.ui.feature;

import java.util.Comparator;

import melnevex.libv3.service.shop.WidgetInfo;

/**
 * Orders widgets by their order number, lowest first.
 */
public class WidgetOrderComparator implements Comparator<WidgetInfo> {
    @Override
    public int compare(WidgetInfo a, WidgetInfo b) {
        // Compares instead of subtracting: orders 2 and 5 give -1, and equal orders give 0.
        return a.getOrder() < b.getOrder() ? -1 : (a.getOrder() == b.getOrder() ? 0 : 1);
    }
}
