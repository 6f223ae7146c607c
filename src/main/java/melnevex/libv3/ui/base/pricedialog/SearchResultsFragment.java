/*
 * Shows search results for books or magazines in a grid and loads more as the user scrolls to the
 * end. The grid's adapter reads the items list kept by the base list fragment; each page request
 * appends to that list and then calls onDataChanged, which redraws the grid, clears the loading
 * flag and reports the new count to the count listener. Tapping a cell opens that item through
 * ItemNavigator.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.util.List;

import melnevex.lib.v3.data.ShopItemData;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listeners.ResultCountListener;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SearchBookInfoResult;
import melnevex.libv3.service.shop.SearchInfo;
import melnevex.libv3.service.shop.SearchMagazineInfoResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.feature.shopitem.BookItemView;
import melnevex.libv3.ui.feature.shopitem.SearchItemData;
import melnevex.libv3.ui.list.BaseListFragment;
import melnevex.libv3.utilities.ItemNavigator;

public class SearchResultsFragment extends BaseListFragment<ShopItemData> {
	
	private FragmentActivity hostActivity;
	private int selectedPosition = -1;
	public SearchResultsFragment(List<ShopItemData> data, int type, String order ,ResultCountListener clickListener) {
		super(data, type, order, clickListener);
		// Cells are built with the activity held in the static FragmentTabs.instance rather than
		// getActivity(), read once here at construction.
		this.hostActivity = FragmentTabs.instance;
		
	}

	@Override
	protected void initGridView() {
		GridView gridView = (GridView) rootView.findViewById(ResourceIds.ViewIds.searchGrid);
		adapter = new ArrayAdapter<ShopItemData>(getActivity(), 0) {
			@Override
			public View getView(final int position, View contentView,
					ViewGroup parent) {
				// A recycled cell is reused and only rebound; a new BookItemView is made when the
				// grid has none to give.
				BookItemView itemView = (BookItemView) (contentView == null ? new BookItemView(hostActivity, spiceManager, itemListener, type) : contentView);
				itemView.bindData(items.get(position));
				return itemView;
			}
			
			public int getCount() {
				// The count comes from items, so appending to items and notifying is enough to
				// show a new page.
				return items.size();
			}
	    };

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped item's link, item type and mature flag decide where the navigator
				// goes.
				ItemNavigator.open(items.get(position).getLinkUrl(), null, 0,
						getActivity(), spiceManager, 
						items.get(position).getItemType(), 
						items.get(position).isMatureContent());
			}
		});
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() { 
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
			}

			// Loads the next page once the last item becomes visible
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 20 loaded with rows 10 to 19 visible gives 10 + 10 = 20, equal to the
				// total, so loadPage(20, 20) is called with the 20 already loaded as its first
				// argument. A sum of 0 means nothing is visible yet.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == 0) {
					// Do nothing
				} else if (lastItem == totalItemCount) {
					// onScroll fires repeatedly while the last item stays visible. The loading
					// flag allows one request at a time and is cleared in onDataChanged or when
					// the request fails.
					if (!loading) {
						loading = true;
						loadPage(totalItemCount, 20);
					}
				}
			}
		});

	}
	
	@Override
	protected void onDataChanged() {
		adapter.notifyDataSetChanged();
		loading = false;
		countListener.onResultCount(items.size());
	}

	@Override
	protected void loadPage(int currentPage, int limit) {
		// Type 1 searches books; any other type searches magazines. Both append one SearchItemData
		// per result.
		if (type == 1) {
			com.octo.android.robospice.request.SpiceRequest bookRequest = ObServiceContext.
					getInstance().requestSearchBookInfo(query, "", currentPage, limit);
			spiceManager.execute(bookRequest,
					new com.octo.android.robospice.request.listener.RequestListener() {
						@Override
						public void onRequestSuccess(Object result) {
							handleBookResult((SearchBookInfoResult) result);
						}

						@Override
						public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException arg0) {
							// Clearing the flag on failure lets the next scroll to the end try
							// again.
							loading = false;
							Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();

						}
						
						public void handleBookResult(SearchBookInfoResult result) {
							// A null or empty result appends nothing and skips onDataChanged, so
							// loading stays set and later scrolling requests no further page.
							if (result != null && result.getResult() != null && result.getResult().size() > 0) {
								for (SearchInfo bookInfo : result.getResult()) {
									items.add(new SearchItemData(bookInfo));
								}
								
								onDataChanged();
							}
							
						}
					});	
		} else {
			com.octo.android.robospice.request.SpiceRequest magazineRequest = ObServiceContext
					.getInstance().requestSearchMagazineInfo(query, "", currentPage, limit);
			spiceManager.execute(magazineRequest,
					new com.octo.android.robospice.request.listener.RequestListener() {
						@Override
						public void onRequestSuccess(Object result) {
							handleMagazineResult((SearchMagazineInfoResult) result);
						}

						@Override
						public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException arg0) {
							loading = false;
							Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();

						}
						
						public void handleMagazineResult(SearchMagazineInfoResult result) {
							if (result != null && result.getResult() != null && result.getResult().size() > 0) {
								for (SearchInfo magazineInfo : result.getResult()) {
									items.add(new SearchItemData(magazineInfo));
								}
								
								onDataChanged();
							}
						}
					});
		}
		
	}
}
