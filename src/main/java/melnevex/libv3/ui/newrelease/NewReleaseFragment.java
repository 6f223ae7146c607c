/*
 * Shows new-release items in one of three sections chosen by tabType (1 books, 2 magazines, 3
 * newspapers), loading both a category list for the header and the item list for the current
 * section through spiceManager. Each list request is checked by isResultValid, stored in the
 * section fields inherited from BaseWidgetFragment (bookWidgets, bookTabCode and their magazine
 * and newspaper twins), and pushed to the list with updateWidgetList. A section's tab code is
 * either a fixed "0.newrelease_*" code or a category id ending in ".new.paid" or ".new.free"; the
 * paid/free switches and paging all read that code. setTab records sectionIndex before
 * loadWidgetById runs, because the response handler reads sectionIndex to decide which section
 * list to replace. Scrolling to the bottom requests further pages, with loadingMore keeping one
 * page request in flight at a time.
 */
package melnevex.libv3.ui.newrelease;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.shop.CartManager;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.ui.common.BaseWidgetFragment;
import melnevex.libv3.ui.feature.WidgetOrderComparator;
import melnevex.libv3.ui.feature.shopitem.BookItemView;
import melnevex.libv3.ui.feature.shopitem.WidgetItemData;
import melnevex.libv3.ui.topseller.WidgetHeaderHelper;
import melnevex.libv3.ui.topseller.item.TopSellerItemView;
import melnevex.libv3.utilities.ItemNavigator;

/**
 * Apart from widgetList, the state used here (tabType, sectionIndex, priceMode, items, the section
 * lists, tab codes, loaded flags, loadingMore, headerHelper) is inherited from BaseWidgetFragment.
 */
public class NewReleaseFragment extends BaseWidgetFragment<WidgetInfo> {
    /**
     * Header categories for the current section; stays empty until loadCategories replaces it
     * through setWidgetList, and is read by setupHeaderView.
     */
    private List<WidgetInfo> widgetList = new ArrayList<>();

    /**
     * tabType picks the section: 1 books, 2 magazines, 3 newspapers.
     */
    public NewReleaseFragment(int tabType, TabHost tabHost) {
        super(tabType, tabHost);
    }

    /**
     * Both requests can be issued in one call, and their responses may arrive in either order. A
     * tabType outside 1 to 3 only loads categories, and each loaded flag is set only after a valid
     * response, so a failed load is retried on the next call.
     */
    @Override
    protected void loadCurrentTab() {
        if (!categoriesLoaded) {
            loadCategories();
        }
        if (tabType == 1) {
            if (!bookPaidLoaded) {
                loadInitialBookPaid();
            }
        } else if (tabType == 2) {
            if (!magazinePaidLoaded) {
                loadInitialMagazinePaid();
            }
        } else if (tabType == 3) {
            if (!newspaperPaidLoaded) {
                loadInitialNewspaperPaid();
            }
        }
    }

    /**
     * The cache key and CartManager.Cache.EXPIRY let Robospice answer from its cache while the
     * stored copy has not expired. On success this also records the fixed tab code and sets
     * bookPaidLoaded; on failure it shows the error toast.
     */
    private void loadInitialBookPaid() {
        Log.d("topbook", "bookpaid1");
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseBookPaid();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_book_paid", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                showFetchError();
            }

            public void handleResult(WidgetRequestResult result) {
                Log.d("topbook", "bookpaid");
                if (isResultValid(result)) {
                    hideProgress();
                    // This code contains "newrelease", which is what switchToPaid and switchToFree
                    // test to pick loadBookPaid or loadBookFree over rewriting a category suffix;
                    // paging also sends it to requestGetSubWidgetInfo.
                    bookTabCode = "0.newrelease_book_paid";
                    bookResult = result;
                    bookWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(bookWidgets);
                    // Set last and only on a valid result, so loadCurrentTab skips this request
                    // from now on.
                    bookPaidLoaded = true;
                }
            }
        });
    }

    private void loadInitialMagazinePaid() {
        // Forces tabType to 2 before the request, so the adapter rows, paging and click handling
        // that read tabType treat the fragment as the magazine section from here on.
        tabType = 2;
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseMagazinePaid();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_magazine_paid", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                showFetchError();
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    hideProgress();
                    magazineTabCode = "0.newrelease_magazine_paid";
                    magazineResult = result;
                    magazineWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(magazineWidgets);
                    magazinePaidLoaded = true;
                }
            }
        });
    }

    /**
     * Same flow as the book loader, for newspapers, setting newspaperPaidLoaded on success.
     */
    private void loadInitialNewspaperPaid() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseNewspaperPaid();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_newspaper_paid", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                showFetchError();
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    hideProgress();
                    newspaperTabCode = "0.newrelease_newspaper_paid";
                    newspaperResult = result;
                    newspaperWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(newspaperWidgets);
                    newspaperPaidLoaded = true;
                }
            }
        });
    }

    /**
     * Issued without a cache key, unlike the list requests. A failure is ignored silently and
     * categoriesLoaded stays false, so loadCurrentTab asks again next time.
     */
    private void loadCategories() {
        Log.d("topbook", "catload1");
        SpiceRequest request = ObServiceContext.getInstance()
                .requestCategoriesTop();
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }

            public void handleResult(WidgetRequestResult result) {
                Log.d("topbook", "cateload");
                if (isResultValid(result)) {
                    List<WidgetInfo> bookList = new ArrayList<>();
                    List<WidgetInfo> magazineList = new ArrayList<>();
                    List<WidgetInfo> newspaperList = new ArrayList<>();

                    // Every section list starts with a shared "All" entry
                    WidgetInfo category = new WidgetInfo();
                    category.setTitle("All");
                    // The same WidgetInfo instance sits at index 0 of all three lists, so a change
                    // to it shows up in every section.
                    bookList.add(0, category);
                    magazineList.add(0, category);
                    newspaperList.add(0, category);

                    List<WidgetInfo> categories = new ArrayList<>();
                    List<WidgetInfo> results = result.getResult().getSubListSubwidgets();
                    for (int i = 0; i < results.size(); i++) {
                        // Top-level entries with no children are skipped, even if their title
                        // would match a section.
                        if (!results.get(i).getSubListSubwidgets().isEmpty()) {
                            String title = results.get(i).getTitle();
                            categories.clear();
                            // Titles are matched by lowercase substring and the first match wins,
                            // in book, magazine, newspaper order; for example "Books and
                            // Magazines" feeds only the book list.
                            if (title.toLowerCase().contains("book")) {
                                categories = results.get(i).getSubListSubwidgets();
                                // Collections.sort reorders the response's own child list in place
                                // before it is copied in.
                                Collections.sort(categories, new WidgetOrderComparator());
                                // addAll at index 1 keeps "All" first but puts each later matching
                                // group ahead of earlier ones; two book groups A then B end up as
                                // All, B, A.
                                bookList.addAll(1, categories);
                            } else if (title.toLowerCase().contains("magazine")) {
                                categories = results.get(i).getSubListSubwidgets();
                                Collections.sort(categories, new WidgetOrderComparator());
                                magazineList.addAll(1, categories);
                            } else if (title.toLowerCase().contains("newspaper")) {
                                categories = results.get(i).getSubListSubwidgets();
                                Collections.sort(categories, new WidgetOrderComparator());
                                newspaperList.addAll(1, categories);
                            }
                        }
                    }

                    // Only the list for the current tabType is kept; the other two are built and
                    // then dropped.
                    if (tabType == 1) {
                        setWidgetList(bookList);
                    }
                    if (tabType == 2) {
                        setWidgetList(magazineList);
                    }
                    if (tabType == 3) {
                        setWidgetList(newspaperList);
                    }
                    categoriesLoaded = true;
                    // Header is rebuilt from the fragment's root view only after widgetList holds
                    // the new categories.
                    setupHeaderView(getView());

                }
            }
        });
    }

    /**
     * Valid means the payload and its sub-widget list are both non-null; an empty list still
     * counts as valid. Any exception during the check, such as a null result, is caught and
     * counted invalid, and every invalid outcome has already shown the error toast, so callers
     * just do nothing on false.
     */
    private boolean isResultValid(WidgetRequestResult result) {
        boolean isValid = false;
        try {
            if (result.getResult() != null && result.getResult().getSubListSubwidgets() != null) {
                isValid = true;
            } else {
                showFetchError();
                isValid = false;
            }
        } catch (Exception e) {
            showFetchError();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Long toast plus hideProgress, used both for request failures and for invalid results.
     */
    private void showFetchError() {
        Toast.makeText(getActivity(), "Fetch data error.", Toast.LENGTH_LONG).show();
        hideProgress();
    }

    @Override
    protected void setupListView() {
        // The adapter is built with resource 0 and getCount reads the inherited items list, so
        // rows come from items, not from the ArrayAdapter's own storage.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                // Example: with isTablet true, a recycled TopSellerItemView gives true == true and
                // a new BookItemView is built, while a recycled BookItemView gives true == false
                // and is reused.
                if (convertView == null
                        || CartManager.isTablet == (convertView instanceof TopSellerItemView)) {
                    // The row class follows the current CartManager.isTablet value, so a
                    // recycled view of the other class is replaced by a new one.
                    if (CartManager.isTablet) {
                        itemView = new BookItemView(getContext(), spiceManager, itemActions,
                                tabType);
                    } else {
                        itemView =
                                new TopSellerItemView(getContext(), spiceManager, itemActions,
                                        tabType);
                    }
                }

                // The cast follows the same isTablet flag used to build or keep the view above, so
                // the row is the class expected here.
                if (CartManager.isTablet) {
                    BookItemView bookItemView = (BookItemView) itemView;
                    bookItemView.bindData(new WidgetItemData(items.get(position),
                            tabType));
                    bookItemView.setRatingVisible(true);
                } else {
                    TopSellerItemView topSellerView = (TopSellerItemView) itemView;
                    topSellerView.bind(new WidgetItemData(items.get(position),
                            tabType));
                    topSellerView.setPosition(position);
                }
                // Direction compares with the previous animated row: position 5 after 4 slides in
                // from the right, position 3 after 4, or the same position again, from the left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    itemView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                            position > lastAnimatedPosition
                                    ? ResourceIds.Anim.slideInRight
                                    : ResourceIds.Anim.slideInLeft));
                    // Updated on every bound row, so the next row's direction is judged against
                    // this one.
                    lastAnimatedPosition = position;
                }

                return itemView;
            }
        };

        listView.setAdapter(adapter);
        // tabType is passed as the section index, which makes openWidget pick the matching section
        // list for navigation.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openWidget(items.get(position), tabType, searchInput.getText().toString(),
                        position);
            }
        });

        FragmentTabs.footerMenu().attachToListView(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Load the next page once the last item comes into view
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Example: first visible 40 plus 8 visible rows gives 48; with 48 rows in total
                // this calls loadSubWidgetPage(48, 48, tabType), asking for 48 more from offset
                // 48. An empty list gives 0 and never pages, and loadingMore blocks repeat
                // requests while one is in flight.
                if ((lastInScreen != 0) && (lastInScreen == totalItemCount) && !loadingMore) {
                    loadingMore = true;
                    loadSubWidgetPage(totalItemCount, 48, tabType);
                }
            }
        });
    }

    /**
     * The cache key appends the id, so each widget id is cached on its own. The list picked by
     * sectionIndex at response time is cleared and refilled in place, so holders of that list
     * object see the new contents; a sectionIndex outside 1 to 3 drops the result.
     */
    @Override
    protected void loadWidgetById(final String id) {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestGetWidgetByID(id);
        spiceManager.execute(request, "key_v3_melnevex_get_by_widget" + id, CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                showFetchError();
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    switch (sectionIndex) {
                        case 1:
                            bookWidgets.clear();
                            bookWidgets.addAll(result.getResult().getSubListSubwidgets());
                            updateWidgetList(bookWidgets);
                            notifyDataChanged();
                            break;
                        case 2:
                            magazineWidgets.clear();
                            magazineWidgets.addAll(result.getResult().getSubListSubwidgets());
                            updateWidgetList(magazineWidgets);
                            notifyDataChanged();
                            break;
                        case 3:
                            newspaperWidgets.clear();
                            newspaperWidgets.addAll(result.getResult().getSubListSubwidgets());
                            updateWidgetList(newspaperWidgets);
                            notifyDataChanged();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Fixed new-release codes (containing "newrelease") are reset to the paid code and reloaded
     * directly. Category codes have their first ".new.free" and everything after it replaced, e.g.
     * "12.new.free" becomes "12.new.paid", then go through setTab. An empty code, or one with no
     * ".new.free", leaves the section unchanged.
     */
    @Override
    protected void switchToPaid(int index) {
        switch (index) {
            case 1:
                if (!bookTabCode.isEmpty()) {
                    if (bookTabCode.toLowerCase().contains("newrelease")) {
                        bookTabCode = "0.newrelease_book_paid";
                        loadBookPaid();
                    } else {
                        int newIndex = bookTabCode.indexOf(".new.free");
                        if (newIndex != -1) {
                            bookTabCode = bookTabCode.substring(0, newIndex) + ".new.paid";
                            setTab(bookTabCode, 1);
                        }
                    }
                } else {
                    Log.d("startservice", "failll");
                }
                break;
            case 2:
                if (!magazineTabCode.isEmpty()) {
                    if (magazineTabCode.toLowerCase().contains("newrelease")) {
                        magazineTabCode = "0.newrelease_magazine_paid";
                        loadMagazinePaid();
                    } else {
                        int newIndex = magazineTabCode.indexOf(".new.free");
                        if (newIndex != -1) {
                            magazineTabCode = magazineTabCode.substring(0, newIndex) + ".new.paid";
                            setTab(magazineTabCode, 2);
                        }
                    }
                }
                break;
            case 3:
                if (!newspaperTabCode.isEmpty()) {
                    if (newspaperTabCode.toLowerCase().contains("newrelease")) {
                        newspaperTabCode = "0.newrelease_newspaper_paid";
                        loadNewspaperPaid();
                    } else {
                        int newIndex = newspaperTabCode.indexOf(".new.free");
                        if (newIndex != -1) {
                            newspaperTabCode =
                                    newspaperTabCode.substring(0, newIndex) + ".new.paid";
                            setTab(newspaperTabCode, 3);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of switchToPaid: fixed codes switch to the free code and load directly, while a
     * category code such as "12.new.paid" becomes "12.new.free" and goes through setTab.
     */
    @Override
    protected void switchToFree(int index) {
        switch (index) {
            case 1:
                if (!bookTabCode.isEmpty()) {
                    if (bookTabCode.toLowerCase().contains("newrelease")) {
                        bookTabCode = "0.newrelease_book_free";
                        loadBookFree();
                    } else {
                        int newIndex = bookTabCode.indexOf(".new.paid");
                        if (newIndex != -1) {
                            bookTabCode = bookTabCode.substring(0, newIndex) + ".new.free";
                            setTab(bookTabCode, 1);
                        }
                    }
                }
                break;
            case 2:
                if (!magazineTabCode.isEmpty()) {
                    if (magazineTabCode.toLowerCase().contains("newrelease")) {
                        magazineTabCode = "0.newrelease_magazine_free";
                        loadMagazineFree();
                    } else {
                        int newIndex = magazineTabCode.indexOf(".new.paid");
                        if (newIndex != -1) {
                            magazineTabCode = magazineTabCode.substring(0, newIndex) + ".new.free";
                            setTab(magazineTabCode, 2);
                        }
                    }
                }
                break;
            case 3:
                if (!newspaperTabCode.isEmpty()) {
                    if (newspaperTabCode.toLowerCase().contains("newrelease")) {
                        newspaperTabCode = "0.newrelease_newspaper_free";
                        loadNewspaperFree();
                    } else {
                        int newIndex = newspaperTabCode.indexOf(".new.paid");
                        if (newIndex != -1) {
                            newspaperTabCode =
                                    newspaperTabCode.substring(0, newIndex) + ".new.free";
                            setTab(newspaperTabCode, 3);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // 0 selects the paid list, anything else the free list
    @Override
    protected void setTabPaidState(int isFree, int index) {
        // Unlike switchToPaid and switchToFree, this always resets the section to its fixed
        // new-release code, dropping any category code it held.
        switch (index) {
            case 1:
                if (isFree == 0) {
                    bookTabCode = "0.newrelease_book_paid";
                    loadBookPaid();
                } else {
                    bookTabCode = "0.newrelease_book_free";
                    loadBookFree();
                }
                break;
            case 2:
                if (isFree == 0) {
                    magazineTabCode = "0.newrelease_magazine_paid";
                    loadMagazinePaid();
                } else {
                    magazineTabCode = "0.newrelease_magazine_free";
                    loadMagazineFree();
                }
                break;
            case 3:
                if (isFree == 0) {
                    newspaperTabCode = "0.newrelease_newspaper_paid";
                    loadNewspaperPaid();
                } else {
                    newspaperTabCode = "0.newrelease_newspaper_free";
                    loadNewspaperFree();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shares the cache pattern of the initial loaders but neither hides progress, sets a loaded
     * flag nor changes the tab code; callers set bookTabCode before calling. Failure is only
     * logged.
     */
    private void loadBookFree() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseBookFree();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_book_free", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                Log.d("startservice", "fail2" + e.getMessage());
            }

            public void handleResult(WidgetRequestResult result) {
                Log.d("startservice", "freesuccess");
                if (isResultValid(result)) {
                    bookResult = result;
                    bookWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(bookWidgets);
                }
            }
        });
    }

    /**
     * Uses the same cache key as loadInitialBookPaid, so a stored initial response can satisfy
     * this call before it expires.
     */
    private void loadBookPaid() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseBookPaid();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_book_paid", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                Log.d("startservice", "fail1" + e.getMessage());
            }

            public void handleResult(WidgetRequestResult result) {
                Log.d("startservice", "paidsuccess");
                if (isResultValid(result)) {
                    bookResult = result;
                    bookWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(bookWidgets);
                }
            }
        });
    }

    /**
     * Magazine paid reload; failures are ignored without a toast.
     */
    private void loadMagazinePaid() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseMagazinePaid();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_magazine_paid", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    magazineResult = result;
                    magazineWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(magazineWidgets);
                }
            }
        });
    }

    /**
     * Magazine free reload under its own cache key; failures are ignored without a toast.
     */
    private void loadMagazineFree() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseMagazineFree();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_magazine_free", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    magazineResult = result;
                    magazineWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(magazineWidgets);
                }
            }
        });
    }

    /**
     * Newspaper paid reload sharing the initial loader's cache key; failures are ignored.
     */
    private void loadNewspaperPaid() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseNewspaperPaid();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_newspaper_paid", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    newspaperResult = result;
                    newspaperWidgets = result.getResult().getSubListSubwidgets();

                    updateWidgetList(newspaperWidgets);
                }
            }
        });
    }

    /**
     * Newspaper free reload; failures are ignored without a toast.
     */
    private void loadNewspaperFree() {
        SpiceRequest request = ObServiceContext.getInstance()
                .requestNewreleaseNewspaperFree();
        spiceManager.execute(request, "key_v3_melnevex_newrelease_newspaper_free", CartManager.Cache.EXPIRY, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
            }

            public void handleResult(WidgetRequestResult result) {
                if (isResultValid(result)) {
                    newspaperResult = result;
                    newspaperWidgets = result.getResult().getSubListSubwidgets();

                    // An empty free list gets a short toast, but the list is still updated, so the
                    // view empties as well.
                    if (newspaperWidgets.size() == 0) {
                        Toast.makeText(getActivity(), "Non of Free Newspaper", Toast.LENGTH_SHORT)
                                .show();
                    }

                    updateWidgetList(newspaperWidgets);
                }
            }
        });
    }

    /**
     * The helper and its listeners are created on the first call only; later calls just hand over
     * the current widgetList and refresh.
     */
    @Override
    protected void setupHeaderView(View view) {
        if (headerHelper == null) {
            headerHelper =
                    new WidgetHeaderHelper(view, ResourceIds.LayoutIds.widgetHeader, false);
            headerHelper.setClickListener(headerClickListener);
            headerHelper.setFilterListener(headerFilterListener);
        }
        headerHelper.setWidgets(widgetList);
        headerHelper.refresh();
    }

    /**
     * Keeps the given list object itself, so later changes to it reach the header on its next
     * refresh.
     */
    public void setWidgetList(List<WidgetInfo> widgets) {
        this.widgetList = widgets;
    }

    /**
     * sectionIndex chooses which section list goes to ItemNavigator together with itemIndex, while
     * tabType is passed unchanged; any other sectionIndex does nothing.
     */
    public void openWidget(WidgetInfo widget, int sectionIndex,
                           String searchKeyword, int itemIndex) {
        if (sectionIndex == 1) {
            ItemNavigator.open(widget.getLinkUrl(), bookWidgets, itemIndex, getActivity(),
                    spiceManager, tabType, widget.isMatureContent());
        } else if (sectionIndex == 2) {
            ItemNavigator.open(widget.getLinkUrl(), magazineWidgets, itemIndex, getActivity(),
                    spiceManager, tabType, widget.isMatureContent());
        } else if (sectionIndex == 3) {
            ItemNavigator.open(widget.getLinkUrl(), newspaperWidgets, itemIndex, getActivity(),
                    spiceManager, tabType, widget.isMatureContent());
        }
    }

    /**
     * Routes a page request to the loader for section 1, 2 or 3; other values send nothing.
     */
    public void loadSubWidgetPage(int offset, int limit, int index) {
        if (index == 1) {
            loadBookSubWidgets(offset, limit);
        } else if (index == 2) {
            loadMagazineSubWidgets(offset, limit);
        } else if (index == 3) {
            loadNewspaperSubWidgets(offset, limit);
        }
    }

    /**
     * Pages with the bookTabCode current at call time, without a cache key, and appends each
     * non-empty page to bookWidgets before refreshing the list.
     */
    private void loadBookSubWidgets(final int offset, final int limit) {
        SpiceRequest request =
                ObServiceContext.getInstance()
                        .requestGetSubWidgetInfo(bookTabCode, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSubResult((SubWidgetRequestResult) o);
            }

            // Clearing loadingMore lets the next scroll to the end ask for this page again.
            @Override
            public void onRequestFailure(SpiceException e) {
                loadingMore = false;
            }

            public void handleSubResult(SubWidgetRequestResult result) {
                List<WidgetInfo> items = null;
                // An exception reading the payload ends the handler silently, and a null or empty
                // page appends nothing.
                try {
                    items = result.getResult();
                } catch (Exception e) {
                    return;
                }
                if (items == null || result.getResult().size() == 0) {
                    return;
                }
                bookWidgets.addAll(result.getResult());
                updateWidgetList(bookWidgets);
            }
        });
    }

    /**
     * Same paging flow as the book loader, using magazineTabCode and appending to magazineWidgets.
     */
    private void loadMagazineSubWidgets(final int offset, final int limit) {
        SpiceRequest request =
                ObServiceContext.getInstance()
                        .requestGetSubWidgetInfo(magazineTabCode, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSubResult((SubWidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                loadingMore = false;
            }

            public void handleSubResult(SubWidgetRequestResult result) {
                List<WidgetInfo> items = null;
                try {
                    items = result.getResult();
                } catch (Exception e) {
                    return;
                }
                if (items == null || result.getResult().size() == 0) {
                    return;
                }
                magazineWidgets.addAll(result.getResult());
                updateWidgetList(magazineWidgets);
            }
        });
    }

    /**
     * Same paging flow, using newspaperTabCode and appending to newspaperWidgets.
     */
    private void loadNewspaperSubWidgets(final int offset, final int limit) {
        SpiceRequest request =
                ObServiceContext.getInstance()
                        .requestGetSubWidgetInfo(newspaperTabCode, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSubResult((SubWidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                loadingMore = false;
            }

            public void handleSubResult(SubWidgetRequestResult result) {
                List<WidgetInfo> items = null;
                try {
                    items = result.getResult();
                } catch (Exception e) {
                    return;
                }
                if (items == null || result.getResult().size() == 0) {
                    return;
                }
                newspaperWidgets.addAll(result.getResult());
                updateWidgetList(newspaperWidgets);
            }
        });
    }

    @Override
    protected void loadTabWidgets(String id) {
        // priceMode 0 picks the paid suffix and anything else the free one; for example id "57"
        // becomes "57.new.paid" when priceMode is 0.
        if (priceMode == 0) {
            setTab(id + ".new.paid", tabType);
        } else {
            setTab(id + ".new.free", tabType);
        }
    }

    /**
     * sectionIndex is set first because loadWidgetById's handler reads it when the response
     * arrives. For a type outside 1 to 3 no tab code is stored and no reload happens, yet the
     * request still runs and its result is dropped.
     */
    public void setTab(String id, int type) {
        sectionIndex = type;
        switch (sectionIndex) {
            case 1:
                bookTabCode = id;
                reloadTab();
                break;
            case 2:
                magazineTabCode = id;
                reloadTab();
                break;
            case 3:
                newspaperTabCode = id;
                reloadTab();
                break;
        }
        // Runs for every type after the code is stored and reloadTab has been called.
        loadWidgetById(id);
    }
}
