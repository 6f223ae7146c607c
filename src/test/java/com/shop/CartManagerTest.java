/*
 * Checks CartManager's static cart under Robolectric: totals with and without tax by locale, and
 * that removing an item keeps its parallel name, pay-item and book lists in step.
 */
package com.shop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import melnevex.lib.data.PayItemInfo;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;

@RunWith(RobolectricTestRunner.class)
public class CartManagerTest {

    /**
     * Each item costs price and has the purchase code P-<name>, so names and codes can be matched
     * after a removal.
     */
    private static void add(String name, double price) {
        CartManager.addItem(new PriceInfo(name, 1, "THB", null, false, "WEB_TH", price, price + " THB", "P-" + name, 1),
                name, new BookInfo(), new PayItemInfo("P-" + name, 1, "Book"));
    }

    @Test
    public void totalWithoutTaxWhereNoTaxIsConfigured() {
        add("a", 100);
        add("b", 50);
        assertEquals(150.0, CartManager.getTotalPrice(), 0.0001);
        assertEquals(150.0, CartManager.getTotalWithTax(), 0.0001);
    }

    @Test
    @Config(qualifiers = "ms-rMY")
    public void totalWithSixPercentTaxWhereTaxIsConfigured() {
        add("a", 100);
        add("b", 50);
        // 159 is 150 times 1.06, the tax that the ms-rMY resources switch on.
        assertEquals(159.0, CartManager.getTotalWithTax(), 0.0001);
    }

    @Test
    public void removingTheNewestItemTakesItsPriceOffAndKeepsTheListsTogether() {
        add("old", 100);
        add("new", 30);
        // Index 0 holds the item added last, so this removes new and leaves old first.
        CartManager.removeItem(0);
        assertEquals(100.0, CartManager.getTotalPrice(), 0.0001);
        assertEquals("old", CartManager.itemNames.get(0));
        assertEquals("P-old", CartManager.payItems.get(0).getPurchaseCode());
        assertEquals(1, CartManager.bookItems.size());
    }
}
