/*
 * HistoryFragment created through a no-argument constructor that passes a null TabHost.
 */
package melnevex.libv3.ui.base.tab;

import melnevex.libv3.ui.base.tabs.HistoryFragment;

public class TransactionsFragment extends HistoryFragment {
    public TransactionsFragment() {
        super(null);
    }
}
