/*
 * Runs a search screen for books, magazines and audio: the user picks a content type with tab
 * buttons, types a term, and the matching child fragment is swapped into the result container.
 * Book and magazine searches take two requests on spiceManager, first a widget ID list and then,
 * only if that list is non-empty, the content search, while audio search is a single request.
 * Shared fields carry state between the asynchronous callbacks: _tabType picks the request and
 * result view, query holds the term, currentFragment is the view to remove before the next search,
 * and loadingDialog is shown at each start and hidden on the outcomes the code handles. Item
 * actions from the result views go through itemListener to navigation, price dialogs, library
 * requests or a sample preview on a shared MediaPlayer that pauses and resumes the music service.
 * The two spice managers are started in onStart and stopped in onStop, so requests run between
 * those calls.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.base.BaseFragment;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.ObSpiceManager;
import melnevex.lib.ookbeeme.service.ServiceProvider;
import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.lib.ookbeeme.service.model.AudioSample;
import melnevex.lib.ookbeeme.service.model.AudioSampleResponse;
import melnevex.lib.ookbeeme.service.model.AudioSearchResponse;
import melnevex.lib.ookbeeme.service.model.AudioService;
import melnevex.lib.ookbeeme.service.model.LibraryResponse;
import melnevex.lib.ui.custom.shelf.ShelfWidget;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.v3.audio.AudioLauncher;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.data.ShopItemData;
import melnevex.lib.v3.data.adapter.pricedialog.ObAudioBookPriceDialogInfo;
import melnevex.libv3.PurchaseListener;
import melnevex.libv3.R;
import melnevex.libv3.listener.SearchResultListener;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SearchBookInfoResult;
import melnevex.libv3.service.shop.SearchInfo;
import melnevex.libv3.service.shop.SearchMagazineInfoResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.ui.base.shelf.LibraryShelfFragment;
import melnevex.libv3.ui.feature.shopitem.SearchItemData;
import melnevex.libv3.ui.widget.listener.WidgetItemListener;
import melnevex.libv3.utilities.ActionHelper;
import melnevex.libv3.utilities.ItemNavigator;
import melnevex.libv3.utilities.SamplePlayer;
import melnevex.libv3.utilities.StringUtils;

/**
 * BaseFragment supplies getTracker and finishFragment used below, and this class overrides its
 * onRefresh and update hooks with empty bodies.
 */
public class SearchFragment extends BaseFragment {

    /**
     * Kept across onCreateView calls so the layout is inflated and its listeners are wired once; a
     * later call returns the same view.
     */
    protected View rootView;

    /**
     * Read by performSearch, searchContent, both result fragments, openItemDetail and the buy_type
     * extra. initViews replaces this default according to the enabled feature flags.
     */
    private int _tabType = 1; // 1 = book, 2 = magazine, 4 = audio
    /**
     * Snapshot of the search text taken when a search starts, so the result fragments and
     * NoResultFragment show the term that was actually searched.
     */
    private String query = "";
    /**
     * Both widget lists are cleared at the start of their search and then filled from the ID
     * request; whether the content search runs depends on the size of that response.
     */
    private List<WidgetInfo> bookWidgets = new ArrayList<WidgetInfo>();
    private List<WidgetInfo> magazineWidgets = new ArrayList<WidgetInfo>();
    /**
     * Rebuilt by searchContent on each book or magazine search and handed to
     * SearchResultsFragment; audio results do not touch it.
     */
    private List<ShopItemData> searchResults = new ArrayList<ShopItemData>();
    /**
     * Carries the searches, library requests and sample requests, while audioRequestManager serves
     * AudioLauncher and PriceListDialog; cancelListener cancels the pending requests of both.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private ObSpiceManager audioRequestManager = new ObSpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * The child fragment now in the result container; each search and the clear button remove it
     * before anything else is shown.
     */
    private Fragment currentFragment;
    private EditText searchEditText;
    private Button audioTabButton;
    private Button magazineTabButton;
    private Button bookTabButton;
    private Button closeButton;
    private Button clearButton;
    private ImageView searchIconView;
    private TextView resultCountView;
    private ArrayAdapter<BookInfo> adapter;
    /**
     * Last fetched sample; onPreview reuses it without a new request when its audio id matches the
     * book being previewed.
     */
    private AudioSample sampleData;
    /**
     * Book whose preview was last started; its playing flag drives the toggle in onPreview and is
     * cleared by stopPlayback.
     */
    private AudioBook selectedBook;
    private ItemNavigator itemNavigator;
    /**
     * Single progress dialog for searches and samples, created once by initLoadingDialog from
     * initViews, so it must exist before any search or preview.
     */
    private ProgressDialog2 loadingDialog;
    private boolean busy = false;
    /**
     * Code of the last item action, set by each itemListener handler before an ActionHelper is
     * built; the helper takes it as its third constructor argument, so it must be assigned first.
     * It stays -1 until the first action.
     */
    private int pendingRequestType = -1;

    private String tag = "SearchFragment";

    /**
     * The tabHost argument is not stored; all state comes from the field initialisers.
     */
    public SearchFragment(TabHost tabHost) {
    }

    /**
     * Called after an audio book was added to the library: refreshes the library shelf when that
     * feature is on, then offers to start listening at once.
     */
    private void confirmPurchase(final AudioBook book) {
        if (FragmentTabs.libraryEnabled) {
            // The shelf is looked up among this fragment's children by its localized tag; when it
            // is not found the refresh is skipped.
            LibraryShelfFragment shelfFragment = (LibraryShelfFragment) getChildFragmentManager()
                    .findFragmentByTag(StringUtils.getLocalizedString(getActivity(), R.string.library_shelf_tag));
            if (shelfFragment != null) {
                shelfFragment.refresh(false);
            }
        }
        Context context = getActivity();
        Resources r = context.getResources();
        // The message reads as two lines, e.g. the added_to_library text with a period, then the
        // title in quotes followed by the listen_now text.
        String message = r.getString(R.string.added_to_library) + ".\n\"" + "" + book.getTitle() + "\" " + r.getString(R.string.listen_now);

        AlertDialogs.showConfirmDialog(
                context,
                true,
                r.getString(R.string.library),
                "" + message,
                r.getString(R.string.ok),
                r.getString(R.string.cancel),
                false,
                true,
                new AlertDialogs.NeutralListener() {
                    @Override
                    public void onClick() {
                    }
                },
                new AlertDialogs.PositiveListener() {
                    @Override
                    public void onClick() {
                        // Accepting opens the book through the same launcher path as
                        // onListenClick, with a progress dialog for the opening.
                        AudioLauncher.launch(getActivity(), book, audioRequestManager, new AudioOpenProgressDialog(getActivity()));
                    }
                });
    }

    /**
     * One listener serves the tab buttons, clear, close and the search icon, dispatching on the
     * view id; the branches for the loading dialog's cancel and close ids only hide that dialog.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.loading_cancel || v.getId() == R.id.loading_close) {
                loadingDialog.hideLoading();
                return;
            } else if (v.getId() == R.id.tab_book) {
                // On tablets the tab buttons are separate and this one selects books directly; on
                // phones the same id is a single button that cycles the type.
                if (AppConfig.isTablet) {
                    _tabType = 1;
                    bookTabButton.setBackgroundResource(R.drawable.tab_selected);
                    magazineTabButton.setBackgroundResource(0);
                    audioTabButton.setBackgroundResource(0);
                } else {
                    // The count is hidden on a type change because it belongs to the previous
                    // type's results.
                    hideResultCount();
                    // Cycling happens only when books and at least one other type are enabled;
                    // otherwise the button keeps its one type.
                    if (FragmentTabs.bookEnabled && (FragmentTabs.magazineEnabled || FragmentTabs.newspaperEnabled || FragmentTabs.audioEnabled)) {
                        toggleTabType();
                    }
                }
            } else if (v.getId() == R.id.tab_magazine) {
                _tabType = 2;
                bookTabButton.setBackgroundResource(0);
                magazineTabButton.setBackgroundResource(R.drawable.tab_selected);
                audioTabButton.setBackgroundResource(0);
            } else if (v.getId() == R.id.tab_audio) {
                _tabType = 4;
                bookTabButton.setBackgroundResource(0);
                magazineTabButton.setBackgroundResource(0);
                audioTabButton.setBackgroundResource(R.drawable.tab_selected);
            } else if (v.getId() == R.id.btn_clear) {
                // Clearing removes the shown results, empties the text and hides the count;
                // requests already running are not cancelled here.
                if (currentFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(currentFragment)
                            .commit();
                }
                searchEditText.setText("");
                hideResultCount();
            } else if (v.getId() == R.id.btn_close) {
                // Any exception while hiding the keyboard is ignored so that closing still
                // proceeds.
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } catch (Exception e) {
                    // ignored
                }
                // The child back stack is popped before the base class finishes this fragment.
                getChildFragmentManager().popBackStack();
                finishFragment(getActivity());
            } else if (v.getId() == R.id.img_search) {
                performSearch();
            }
        }

    };

    @Override
    public void onStart() {
        // Both managers are started before the screen is used and matched by shouldStop in onStop.
        spiceManager.start(getActivity());
        audioRequestManager.start(getActivity());
        getTracker().trackScreen("Screen - Search");
        super.onStart();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStop() {
        // Playback is stopped first so a sample does not keep playing after the screen stops, and
        // paused music resumes when it was playing.
        stopPlayback();
        audioRequestManager.shouldStop();
        spiceManager.shouldStop();
        super.onStop();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds and wires the views; later calls return the cached root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            // Consume clicks so they do not reach the views underneath
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            initViews();
        }

        return rootView;
    }


    @Override
    protected void onRefresh() {
    }

    // UI
    private void initViews() {
        // Phones are locked to portrait; tablets keep their orientation.
        if (!AppConfig.isTablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Tablets show up to three tab buttons, each hidden first and shown only for an enabled
        // feature.
        if (AppConfig.isTablet) {
            bookTabButton = (Button) rootView.findViewById(R.id.tab_book);
            bookTabButton.setOnClickListener(tabClickListener);

            if (bookTabButton != null) {bookTabButton.setVisibility(View.GONE);}

            magazineTabButton = (Button) rootView.findViewById(R.id.tab_magazine);
            magazineTabButton.setOnClickListener(tabClickListener);

            if (magazineTabButton != null) {magazineTabButton.setVisibility(View.GONE);}

            audioTabButton = (Button) rootView.findViewById(R.id.tab_audio);

            // The audio tab's visibility follows the audio flag alone and does not change _tabType
            // here.
            if (FragmentTabs.audioEnabled) {
                audioTabButton.setVisibility(View.VISIBLE);
            } else {
                audioTabButton.setVisibility(View.GONE);
            }

            audioTabButton.setOnClickListener(tabClickListener);

            // Order matters: the book check runs last, so books win when both are enabled. E.g.
            // magazines on and books off give 2; with neither flag, _tabType keeps its current
            // value.
            if (FragmentTabs.magazineEnabled || FragmentTabs.newspaperEnabled) {
                _tabType = 2;
                magazineTabButton.setVisibility(View.VISIBLE);
            }
            if (FragmentTabs.bookEnabled) {
                _tabType = 1;
                bookTabButton.setVisibility(View.VISIBLE);
            }

            // Highlights exactly the button for the chosen type and clears the other two
            // backgrounds.
            if (_tabType == 1) {
                magazineTabButton.setBackgroundResource(0);
                audioTabButton.setBackgroundResource(0);
                bookTabButton.setBackgroundResource(R.drawable.tab_selected);
            } else if (_tabType == 2) {
                bookTabButton.setBackgroundResource(0);
                audioTabButton.setBackgroundResource(0);
                magazineTabButton.setBackgroundResource(R.drawable.tab_selected);
            } else if (_tabType == 4) {
                bookTabButton.setBackgroundResource(0);
                magazineTabButton.setBackgroundResource(0);
                audioTabButton.setBackgroundResource(R.drawable.tab_selected);
            }
        } else {
            // Phones use only the tab_book button, whose label names the current type and is
            // cycled by toggleTabType.
            bookTabButton = (Button) rootView.findViewById(R.id.tab_book);
            bookTabButton.setOnClickListener(tabClickListener);

            // Same precedence as on tablets: the book label and type overwrite the magazine ones
            // when both are enabled.
            if (FragmentTabs.magazineEnabled || FragmentTabs.newspaperEnabled) {
                _tabType = 2;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_magazine));
            }
            if (FragmentTabs.bookEnabled) {
                _tabType = 1;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_book));
            }

            // The button is only made visible here; with none of these flags set it keeps the
            // layout's own visibility.
            if (FragmentTabs.bookEnabled || FragmentTabs.magazineEnabled || FragmentTabs.newspaperEnabled) {
                bookTabButton.setVisibility(View.VISIBLE);
            }
        }

        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(tabClickListener);

        closeButton = (Button) rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(tabClickListener);

        resultCountView = (TextView) rootView.findViewById(R.id.txt_result_count);

        searchIconView = (ImageView) rootView.findViewById(R.id.img_search);
        searchIconView.setOnClickListener(tabClickListener);

        searchEditText = (EditText) rootView.findViewById(R.id.edt_search);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search and is consumed; other keys and the
                // key-up fall through to the EditText.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            performSearch();
                            return true;
                    }
                }
                return false;
            }
        });

        initLoadingDialog();
        // The navigator shares spiceManager; NoResultFragment replaces it with a new one when it
        // is created.
        itemNavigator = new ItemNavigator(getActivity(), spiceManager);
    }

    private void initLoadingDialog() {
        // Guarded so repeated calls keep the same dialog instance.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(getActivity());
        }
    }

    /**
     * Dispatches on _tabType; any value other than 1, 2 or 4 starts no search.
     */
    public void performSearch() {
        if (_tabType == 1) {
            searchBooks();
        } else if (_tabType == 2) {
            searchMagazines();

        } else if (_tabType == 4) {
            searchAudio();
        }
    }

    /**
     * Cycles book, magazine, audio, book, skipping types whose flag is off and staying on the
     * current type when no other applies. E.g. from book with magazines off and audio on, the type
     * becomes 4 and the label shows the audio text.
     */
    private void toggleTabType() {
        if (_tabType == 1) { // book
            if (FragmentTabs.magazineEnabled) {
                _tabType = 2;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_magazine));
            } else if (FragmentTabs.audioEnabled) {
                _tabType = 4;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_audio));
            } else {
                _tabType = 1;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_book));
            }
        } else if (_tabType == 2) { // magazine
            if (FragmentTabs.audioEnabled) {
                _tabType = 4;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_audio));
            } else if (FragmentTabs.bookEnabled) {
                _tabType = 1;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_book));
            } else {
                _tabType = 2;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_magazine));
            }
        } else if (_tabType == 4) { // audio
            if (FragmentTabs.bookEnabled) {
                _tabType = 1;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_book));
            } else if (FragmentTabs.magazineEnabled) {
                _tabType = 2;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_magazine));
            } else {
                _tabType = 4;
                bookTabButton.setText(StringUtils.getLocalizedString(getActivity(), R.string.tab_audio));
            }
        }

    }

    /**
     * Second step of a book or magazine search: clears searchResults, requests hits for the key
     * with the arguments 0 and 20, wraps each SearchInfo in a SearchItemData and shows either the
     * results or the no-result view.
     */
    private void searchContent(String searchKey) {
        searchResults.clear();

        // Every type other than 1 takes the magazine branch; searchAudio does not call this
        // method.
        if (_tabType == 1) { // book
            com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance().requestSearchBookInfo(searchKey, "", 0, 20);

            spiceManager.execute(request, new RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    onResult((SearchBookInfoResult) o);
                }

                @Override
                public void onRequestFailure(SpiceException arg0) {
                    // On failure only the dialog is hidden and a short toast shown; the previous
                    // results were already removed when the search started.
                    loadingDialog.hideLoading();
                    Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                }

                public void onResult(SearchBookInfoResult result) {
                    // A null result or list shows neither view and leaves the loading dialog as it
                    // is; an empty list shows the no-result view.
                    if (result != null && result.getResult() != null) {
                        if (result.getResult().size() > 0) {
                            for (SearchInfo hit : result.getResult()) {
                                SearchItemData item = new SearchItemData(hit);
                                searchResults.add(item);
                            }

                            showSearchResults();
                        } else {
                            showNoResults();
                        }
                    }

                }
            });
        } else {
            com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance().requestSearchMagazineInfo(searchKey, "", 0, 20);
            spiceManager.execute(request, new RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    onResult((SearchMagazineInfoResult) o);
                }

                @Override
                public void onRequestFailure(SpiceException arg0) {
                    loadingDialog.hideLoading();
                    Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                }

                public void onResult(SearchMagazineInfoResult result) {
                    if (result != null && result.getResult() != null) {
                        if (result.getResult().size() > 0) {
                            for (SearchInfo hit : result.getResult()) {
                                SearchItemData item = new SearchItemData(hit);
                                searchResults.add(item);
                            }

                            showSearchResults();
                        } else {
                            showNoResults();
                        }
                    }

                }
            });
        }

    }

    /**
     * First step of a book search: removes the old results, snapshots the term and fetches the
     * book widget ID list; searchContent runs only after that list arrives non-empty.
     */
    private void searchBooks() {
        bookWidgets.clear();
        loadingDialog.showLoading(false, getString(R.string.loading));
        if (currentFragment != null) {
            getChildFragmentManager().beginTransaction().remove(currentFragment)
                    .commit();
        }

        // Read once here, so text typed while the requests run does not change this search.
        query = searchEditText.getText().toString();

        com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance().requestSearchBookIDInfo();
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException arg0) {
                loadingDialog.hideLoading();
                if (arg0 != null && arg0.toString() != null) {
                    // The toast carries the tag and the exception text and is skipped when there
                    // is no exception.
                    Toast.makeText(getActivity(), "" + tag + " is " + arg0.toString(), Toast.LENGTH_LONG).show();
                }
            }

            public void onResult(WidgetRequestResult result) {
                // A null result leaves the dialog showing and shows no view.
                if (result.getResult() != null) {
                    bookWidgets.addAll(result.getResult().getSubListSubwidgets());

                    // An empty ID list goes straight to the no-result view without a content
                    // search.
                    if (result.getResult().getSubListSubwidgets().size() != 0) {
                        searchContent(query);
                    } else {
                        showNoResults();
                    }
                }
            }
        });

    }

    /**
     * Magazine counterpart of searchBooks, with the magazine ID request, the magazineWidgets list
     * and the same branching.
     */
    private void searchMagazines() {
        magazineWidgets.clear();
        loadingDialog.showLoading(false, getString(R.string.loading));
        if (currentFragment != null) {
            getChildFragmentManager().beginTransaction().remove(currentFragment).commit();
        }

        query = searchEditText.getText().toString();

        com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance().requestSearchMagazineIDInfo();
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException arg0) {
                loadingDialog.hideLoading();
                if (arg0 != null && arg0.toString() != null) {
                    Toast.makeText(getActivity(), "" + tag + " is " + arg0.toString(), Toast.LENGTH_LONG).show();
                }
            }

            public void onResult(WidgetRequestResult result) {
                if (result.getResult() != null) {
                    magazineWidgets.addAll(result.getResult().getSubListSubwidgets());

                    if (result.getResult().getSubListSubwidgets().size() != 0) {
                        // query holds the text from the start, so the search and the result and
                        // no-result views use the same term even if the text changed meanwhile.
                        searchContent(query);
                    } else {
                        showNoResults();
                    }
                }
            }
        });
    }

    /**
     * Audio search uses one request to the audio service with the term, the store code and 0 and
     * 20, with no ID step and without touching searchResults.
     */
    private void searchAudio() {
        loadingDialog.showLoading(false, getString(R.string.loading));
        if (currentFragment != null) {getChildFragmentManager().beginTransaction().remove(currentFragment).commit();}

        query = searchEditText.getText().toString();

        com.octo.android.robospice.request.SpiceRequest request = ServiceProvider.getInstance().getServices().getAudioService()
                .searchAudio(query, PaymentMethods.STORE_CODE, 0, 20);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onResult((AudioSearchResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException arg0) {
                loadingDialog.hideLoading();
                Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
            }

            public void onResult(AudioSearchResponse response) {
                // Zero total count shows the no-result view; any other count shows the items, and
                // the displayed count is the number of items in this response, not getTotalCount,
                // so the two can differ.
                if (response.getData().getTotalCount() != 0) {
                    showAudioResults(response);
                } else {
                    showNoResults();
                }
            }
        });
    }

    /**
     * Builds the audio result view with both listeners, so selections go to searchResultListener
     * and item actions such as preview and buy go to itemListener.
     */
    private void showAudioResults(AudioSearchResponse response) {
        showResultCount(response.getData().getItems().size());
        loadingDialog.hideLoading();
        currentFragment = new SearchWidgetsFragment(
                response.getData().getItems(), _tabType, query, searchResultListener, itemListener, getActivity());

        FragmentTransaction fragmentTransaction = getChildFragmentManager()
                .beginTransaction();
        // replace swaps out whatever child the container holds, with a fade.
        fragmentTransaction.replace(R.id.search_result_container, currentFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Shows the count before the localized label, e.g. 12 followed by a space and the
     * search_results text.
     */
    private void showResultCount(int count) {
        resultCountView.setText(count + " " + StringUtils.getLocalizedString(getActivity(), R.string.search_results));
        resultCountView.setVisibility(View.VISIBLE);
    }

    private void hideResultCount() {
        resultCountView.setText("");
        // INVISIBLE rather than GONE, so the view keeps its space in the layout.
        resultCountView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the collected book or magazine hits; the count comes from searchResults, filled just
     * before by searchContent.
     */
    private void showSearchResults() {
        showResultCount(searchResults.size());
        loadingDialog.hideLoading();
        currentFragment = new SearchResultsFragment(
                searchResults, _tabType, query, searchResultListener);

        FragmentTransaction fragmentTransaction = getChildFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.search_result_container, currentFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Hides the count and the dialog, then swaps in a view built from the current query.
     */
    private void showNoResults() {
        hideResultCount();
        loadingDialog.hideLoading();
        currentFragment = new NoResultFragment(this);

        FragmentTransaction fragmentTransaction = getChildFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.search_result_container, currentFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * It reads query from the search fragment and assigns the search fragment's itemNavigator
     * when it is created (static, as the fragment manager requires).
     */
    public static class NoResultFragment extends Fragment {
        /**
         * The enclosing search fragment, read for query and spiceManager and written for
         * itemNavigator.
         */
        private final SearchFragment search;

        public NoResultFragment(SearchFragment search) {
            this.search = search;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs when the child is created, so itemNavigator is rebuilt with this child's
            // activity each time a no-result view appears.
            search.itemNavigator = new ItemNavigator(getActivity(),
                    search.spiceManager);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_search_no_result,
                    container, false);

            TextView textView = (TextView) view.findViewById(R.id.txt_no_result);
            // Builds the no_result_for text followed by the query in double quotes.
            textView.setText(StringUtils.getLocalizedString(getActivity(), R.string.no_result_for) + "\"" + search.query
                    + "\"");

            return view;
        }

    }

    /**
     * Observer callback from the base class, left without effect here.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onResume() {
        // Refreshes the adapter when one is set, before the base class resumes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    /**
     * Passed to both result fragments: a count report updates the label, and a selection opens the
     * detail with Search as its event source.
     */
    private SearchResultListener searchResultListener = new SearchResultListener() {
        @Override
        public void onResultCount(int count) {
            showResultCount(count);
        }

        @Override
        public void onItemSelected(String searchKey, AudioBook book) {
            openItemDetail(searchKey, "Search", book);
        }
    };

    /**
     * Hands off to the shared detail handler with the current _tabType, so the detail follows the
     * type that was searched.
     */
    public void openItemDetail(String searchKey, String eventSource, AudioBook book) {
        DialogManager.getInstance().getDetailHandler().showDetail(_tabType, searchKey, eventSource, book);
    }

    /**
     * Builds the helper with 4 and the current pendingRequestType, so callers assign that code
     * first, then loads the key.
     */
    private void loadSearchWidget(String key) {
        ActionHelper actionHelper = new ActionHelper(getActivity(),
                4, pendingRequestType,
                spiceManager);
        actionHelper.load(key);
    }

    /**
     * Same as loadSearchWidget but sets the product id on the helper before loading.
     */
    private void loadSearchByKey(String key, String value) {
        ActionHelper actionHelper = new ActionHelper(getActivity(),
                4, pendingRequestType,
                spiceManager);
        actionHelper.setProductId(value);
        actionHelper.load(key);
    }

    /**
     * Whether the music service was playing when the sample started, set in onPrepared; it decides
     * whether stop or completion calls resumeAfterSample.
     */
    private boolean musicPlaying = false;

    /**
     * Passed to the audio result fragment; every open action stops a running sample before
     * navigating.
     */
    private WidgetItemListener itemListener = new WidgetItemListener() {
        @Override
        public void onOpenItem(AudioBook book, String productId) {
            stopPlayback();
            itemNavigator.openItem(book, productId);
        }

        @Override
        public void onOpenWidget(String key, String productId) {
            stopPlayback();
            itemNavigator.openWidget(key, productId);
        }

        @Override
        public void onOpenRelatedItem(AudioBook book, String productId, AudioBook related, int index) {
            stopPlayback();
            itemNavigator.openItem(book, productId);
        }

        @Override
        public void onPreview(AudioBook book) { // preview
            // Toggle logic: tapping the playing book stops it and returns; tapping another stops
            // the old one and starts the new. E.g. A playing, tap A: stop, done; tap B: stop A,
            // select B.
            if (selectedBook != null && selectedBook.isPlaying()) {
                stopPlayback();
                if (selectedBook.getId() == book.getId()) {
                    return;
                }
            }
            selectedBook = book;
            // Marked playing before the sample loads, so stopPlayback or a failed request can
            // clear the flag.
            selectedBook.setPlaying(true);
            // A matching cached sample skips the network request and goes straight to the player.
            if (sampleData != null && sampleData.getAudioId() == selectedBook.getId()) {
                loadingDialog.showLoading(false, "Loading");
                preparePlayer();
            } else {
                loadSample();
            }
        }

        @Override
        public void onSeeAll(String key, ShelfWidget widget) {
            // Each action stores its own code (3 see all, 4 author, 2 read, 5 price, 7 buy, 8
            // bookmark, 9 tag, 10 rate, 15 recommend, 14 listen) before the helper is built.
            pendingRequestType = 3;
            loadSearchWidget(key);
        }

        @Override
        public void onAuthorClick(String key, ShelfWidget widget, int authorId) {
            pendingRequestType = 4;

            ActionHelper actionHelper = new ActionHelper(getActivity(),
                    4,
                    pendingRequestType, spiceManager);
            actionHelper.openProfile(key);
        }

        @Override
        public void onReadClick(String key, ShelfWidget widget) {
            pendingRequestType = 2;
            // Unlike the other helpers this one gets 1 as its second argument and gets the widget
            // and book id before loading.
            ActionHelper actionHelper = new ActionHelper(getActivity(),
                    1, pendingRequestType,
                    spiceManager);
            actionHelper.setWidget(key, widget);
            actionHelper.setBookId(key);
            actionHelper.load(key);
        }

        @Override
        public void onPriceClick(AudioBook book) {
            pendingRequestType = 5;
            showPriceDialog(book);
        }

        @Override
        public void onBuyWidget(AudioBook book, String productId) {
            pendingRequestType = 7;
            // The book link serves as the load key and the product id as the helper's product id.
            loadSearchByKey(book.getLink(), productId);
        }

        @Override
        public void onBookmarkClick(AudioBook book) {
            pendingRequestType = 8;
            loadSearchWidget(book.getLink());
        }

        @Override
        public void onTagClick(AudioBook book) {
            pendingRequestType = 9;
            loadSearchWidget(book.getLink());
        }

        @Override
        public void onRateClick(AudioBook book) {
            pendingRequestType = 10;
            loadSearchWidget(book.getLink());
        }

        @Override
        public void onRecommendClick(AudioBook book) {
            pendingRequestType = 15;
            loadSearchWidget(book.getLink());
        }

        @Override
        public void onAddToLibrary(final AudioBook book) {
            // The progress dialog belongs to this request only; when no user is logged in nothing
            // is shown or sent.
            final ProgressDialog2 progress = new ProgressDialog2(getActivity());
            if (ServiceProvider.getInstance().getSession().isLoggedIn()) {
                progress.showLoading(false, getString(R.string.adding_to_library));
                // Sends the user id, the content id and 2 to the library service.
                com.octo.android.robospice.request.SpiceRequest request = ServiceProvider.getInstance().getServices()
                        .getLibraryService().addAudioToLibrary(
                                ServiceProvider.getInstance().getSession().getUser().getUserId(), book.getContentId(),
                                2);
                spiceManager.execute(request, new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object arg0) {
                        onResult((LibraryResponse) arg0);
                    }

                    @Override
                    public void onRequestFailure(SpiceException arg0) {
                        progress.hideLoading();
                        Toast.makeText(getActivity(), "Fail to add library",
                                Toast.LENGTH_LONG).show();
                    }

                    public void onResult(LibraryResponse response) {
                        progress.hideLoading();
                        // The response's success flag, not the request outcome alone, decides
                        // between the confirm dialog and the failure toast.
                        if (response.getData().isSuccess()) {
                            Toast.makeText(getActivity(),
                                    "Added to your library", Toast.LENGTH_LONG)
                                    .show();
                            confirmPurchase(book);
                        } else {
                            Toast.makeText(getActivity(),
                                    "Fail to add library", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        }

        @Override
        public void onListenClick(AudioBook book) {
            pendingRequestType = 14;

            // Opens the player straight away through the audio launcher with its own progress
            // dialog.
            AudioLauncher.launch(getActivity(), book, audioRequestManager, new AudioOpenProgressDialog(getActivity()));
        }

        @Override
        public void onItemClick(AudioBook book, View view) {
            // A plain item click behaves exactly like the preview button.
            onPreview(book);
        }
    };

    /**
     * Given to each PriceListDialog; only onShowPurchaseOptions acts, opening a BookPurchaseDialog
     * in this fragment's child manager.
     */
    private PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onBookPurchased(BookInfo bookInfo, int index) {
        }

        @Override
        public void onWidgetPurchased(String widgetId) {
        }

        @Override
        public void onWidgetInfoPurchased(WidgetInfo widgetInfo, int index) {
        }

        @Override
        public void onPurchaseStarted() {
        }

        @Override
        public void onPurchaseCancelled() {
        }

        @Override
        public void onPurchaseFailed() {
        }

        @Override
        public void onLoginRequired() {
        }

        @Override
        public void onRegisterRequired() {
        }

        @Override
        public void onTopUpRequired() {
        }

        @Override
        public void onSubscribeSelected() {
        }

        @Override
        public void onRedeemSelected() {
        }

        @Override
        public void onCategorySelected(String category, String categoryName, int index) {
        }

        @Override
        public void onRestoreSelected() {
        }

        @Override
        public void onDialogClosed() {
        }

        @Override
        public void onShowPurchaseOptions() {
            new BookPurchaseDialog(getActivity(), spiceManager).show(getChildFragmentManager(), "");
        }

        @Override
        public void onCoinPurchaseSelected() {
        }

        @Override
        public void onCreditPurchaseSelected() {
        }

        @Override
        public void onGiftSelected() {
        }

        @Override
        public void onShareSelected() {
        }

        @Override
        public void onItemOwnershipChecked(String widgetId, boolean isAlreadyPurchased) {
        }

        @Override
        public void onPriceSelected(int priceIndex, int priceType) {
        }

        @Override
        public void onTrialSelected() {
        }

        @Override
        public void onSampleSelected() {
        }

        @Override
        public void onDownloadSelected() {
        }

        @Override
        public void onOptionSelected(int selectedIndex) {
        }

        @Override
        public void onTrackPlay(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackPause(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackStop(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackDownload(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackDelete(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackPurchase(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackShare(View v, String bookId, String trackId, int index) {
        }

        @Override
        public void onTrackInfo(View v, String bookId, String trackId, int index) {
        }

    };

    /**
     * Starts billing with the SKU, the content id and the current _tabType as extras.
     */
    private void startBuyActivity(String productId, String contentId) {
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        intent.putExtra("buy_sku", productId);
        intent.putExtra("buy_widget_id", contentId);
        intent.putExtra("buy_type", _tabType);
        startActivity(intent);
    }

    /**
     * Adds the product to the library with the store code and 2 before buying; success opens
     * BuyActivity, and a false success flag is shown as the item already being in the library.
     */
    private void checkLibraryAndBuy(final String contentId, final String productId) {
        final ProgressDialog2 progress = new ProgressDialog2(getActivity());
        progress.showLoading(false, StringUtils.getLocalizedString(getActivity(), R.string.loading));
        com.octo.android.robospice.request.SpiceRequest request = ServiceProvider
                .getInstance().getServices().getLibraryService()
                .addProductToLibrary(ServiceProvider
                                .getInstance().getSession().getUser().getUserId(), PaymentMethods.STORE_CODE,
                        contentId, 2);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object arg0) {
                onResult((LibraryResponse) arg0);
            }

            @Override
            public void onRequestFailure(SpiceException arg0) {
                // On failure the exception text is shown and the dialog hidden; no purchase
                // starts.
                Toast.makeText(getActivity(), arg0.toString(),
                        Toast.LENGTH_LONG).show();
                progress.hideLoading();
            }

            public void onResult(LibraryResponse response) {
                progress.hideLoading();
                if (response.getData().isSuccess()) {
                    startBuyActivity(productId, contentId);
                } else {
                    Toast.makeText(getActivity(),
                            "You already have this item on your library.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showPriceDialog(final AudioBook book) {
        // With Google Play billing, free members get the price dialog and others go to the
        // library-then-buy path; without it every user gets the dialog, whose third argument is
        // true for non-free members.
        boolean isFree = ServiceProvider.getInstance().getSession().getUser().isFreeMember();

        if (AppConfig.isGooglePlayBilling()) {
            if (isFree) {
                PriceListDialog dialog = new PriceListDialog(getActivity(), new ObAudioBookPriceDialogInfo(book), !isFree, audioRequestManager, getChildFragmentManager(), book, true);
                dialog.show(getChildFragmentManager(), "");
                // The purchase listener is attached after show, so dialog callbacks reach
                // purchaseListener.
                dialog.setPurchaseListener(purchaseListener);
            } else {
                Log.d("Audio.Detail.Price", "ID : " + book.getId());
                Log.d("Audio.Detail.Price", "SKU" + book.getSku());

                // The book id is sent as the content id and its SKU as the product id.
                checkLibraryAndBuy(String.valueOf(book.getId()), book.getSku());
            }
        } else {
            PriceListDialog dialog = new PriceListDialog(getActivity(), new ObAudioBookPriceDialogInfo(book), !isFree, audioRequestManager, getChildFragmentManager(), book, false);
            dialog.show(getChildFragmentManager(), "");
            dialog.setPurchaseListener(purchaseListener);
        }
    }

    // Audio

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        // Attached to the loading dialog in loadSample: cancelling stops any sample and cancels
        // pending requests on both managers, including a search still in flight.
        @Override
        public void onCancel(DialogInterface dialog) {
            stopPlayback();
            if (spiceManager.getPendingRequestCount() > 0) {
                spiceManager.cancelAllRequests();
            }
            if (audioRequestManager.getPendingRequestCount() > 0) {
                audioRequestManager.cancelAllRequests();
            }
        }
    };

    public void stopPlayback() {
        // The flag is cleared even when nothing is playing, so the next preview of this book
        // starts instead of toggling off.
        if (selectedBook != null)
            selectedBook.setPlaying(false);
        // Stop and reset happen only when the shared player is playing, and music resumes only if
        // it was playing before the sample.
        if (getPlayer().isPlaying()) {
            getPlayer().stop();
            getPlayer().reset();
            if (musicPlaying) {
                MusicService.resumeAfterSample();
            }
        }


    }

    private MediaPlayer getPlayer() {
        // The player belongs to the SamplePlayer singleton, not to this fragment, and is reused
        // for each preview.
        return SamplePlayer.getInstance().getMediaPlayer();
    }

    /**
     * Fetched when the fragment is constructed, not per request.
     */
    private AudioService audioService = ServiceProvider.getInstance().getServices().getAudioService();

    private void loadSample() {
        loadingDialog.showLoading(false, "Loading", cancelListener);
        // The id is the last path segment of the link: a link ending in /123 gives 123.
        // String.split drops trailing empty strings, so a trailing slash still yields 123; a
        // non-numeric segment throws NumberFormatException.
        String[] links = selectedBook.getLink().split("/");
        int length = links.length;
        String idSegment = selectedBook.getLink().split("/")[length-1];
        selectedBook.setId(Integer.parseInt(idSegment));

        String mainId = "" + selectedBook.getId();
        com.octo.android.robospice.request.SpiceRequest request = audioService.requestSample(PaymentMethods.STORE_CODE, mainId);
        // Cached under audiosample plus the id with the default duration, so a repeat request for
        // the same book may be answered from the cache.
        spiceManager.execute(request, "audiosample" + selectedBook.getId(), AppConfig.CacheDuration.DEFAULT, new RequestListener() {
            @Override
            public void onRequestSuccess(Object arg0) {
                onResult((AudioSampleResponse) arg0);
            }

            @Override
            public void onRequestFailure(SpiceException arg0) {
                // Failure clears the playing flag and hides the dialog without a message.
                Log.d("Audio.Sample", "REQUEST FAILED");
                selectedBook.setPlaying(false);
                loadingDialog.hideLoading();
            }

            public void onResult(AudioSampleResponse response) {
                // Kept so a later preview of the same book can skip this request.
                sampleData = response.getData();
                preparePlayer();
            }
        });
    }

    /**
     * Plays the sample at selectedBook using sampleData's URL. The player is shared and may still
     * hold a finished or preparing sample, so it is reset first to the idle state setDataSource
     * requires. Preparation is asynchronous, and playback starts only in onPrepared.
     */
    private void preparePlayer() {
        try {
            getPlayer().reset();
            getPlayer().setDataSource(sampleData.getSampleUrl());
            getPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Registers this player with the music service so its stop request reaches
                    // musicListener, and records whether music was playing before pausing it.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().setSamplePlayer(mp, musicListener);
                        if (MusicService.getInstance().isPlaying()) {
                            musicPlaying = true;
                        } else musicPlaying = false;
                    }
                    // The static pause is called whether or not a service instance exists.
                    MusicService.pauseForSample();
                    mp.start();
                    loadingDialog.hideLoading();
                }
            });
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the sample player is unregistered and music resumes when it
                    // was playing before.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().setSamplePlayer(null, musicListener);
                    }
                    if (musicPlaying) {
                        MusicService.resumeAfterSample();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the music service stop the sample, which clears the playing flag and resumes music
     * through stopPlayback.
     */
    private MusicService.SampleListener musicListener = new MusicService.SampleListener() {
        @Override
        public void onStopRequested() {
            stopPlayback();
        }


    };
}
