/*
 * Drives a bottom footer of five button layouts. setup stores the container and listener, wires
 * every button to one click dispatcher and collects each button's text and icon views. The scroll
 * attach methods hand the container to quick-return listeners, which slide it as a list, grid or
 * recycler scrolls. Taps on the home, second, third and fourth buttons go straight to the
 * FooterListener. The title button instead opens a popup, and the chosen entry rewrites the title
 * text and is reported as a title selection. selectTab marks one button as current by disabling
 * its text and icon, and setup must run before any other call because each one reads the
 * container, context or views it fills.
 */
package melnevex.libv3.ui.base;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import melnevex.lib.Dimens;
import melnevex.libv3.ResourceIds;

/**
 * Helper Class สำหรับจัดการ Footer ต่าง ๆ
 */
public class FooterMenuController {
    /**
     * Title strings for the four menus. updateTitle writes a tab name into the title text only
     * when the name equals one of these, resolved through the stored context.
     */
    public static final int titleStringIds [] = {
            ResourceIds.StringIds.footerMenuFirst, ResourceIds.StringIds.footerMenuSecond, ResourceIds.StringIds.footerMenuThird,  ResourceIds.StringIds.footerMenuFourth
    };

    /**
     * Icon drawables, listed in the same first-to-fourth order as titleStringIds.
     */
    public static final int tabIconIds [] = {
            ResourceIds.DrawableIds.footerMenuFirstIcon, ResourceIds.DrawableIds.footerMenuSecondIcon, ResourceIds.DrawableIds.footerMenuThirdIcon, ResourceIds.DrawableIds.footerMenuFourthIcon,
    };

    private ViewGroup container;
    private TextView titleText;
    /**
     * Footer height in dp. Both quick-return builders pass it through Dimens.dpToPx with the
     * stored context and use the result as the minimum footer translation.
     */
    private final int footerHeightDp = 48;
    private LinearLayout homeButton;
    private LinearLayout secondButton;
    private LinearLayout titleButton;
    private LinearLayout thirdButton;
    private Context context;
    private FooterListener listener;

    /**
     * Shared instance handed out by getInstance. The public constructor can still create separate
     * controllers that do not share its state.
     */
    private static FooterMenuController instance;

    /**
     * Last popup built for the title button. The click handler checks it so that a tap while it is
     * showing does not open a second one.
     */
    private melnevex.libv3.ui.custom.FooterArcMenus.MenuPopup popupMenu;

    private LinearLayout fourthButton;
    /**
     * Filled by initViews in child order, one entry per TextView or ImageView found in each
     * button. selectTab pairs index i of titleViews with index i of iconViews, so every button
     * must hold one of each, and the buttons must list them in matching order.
     */
    private ArrayList<ImageView> iconViews;
    private ArrayList<TextView> titleViews;

    public FooterMenuController() {
    }

    /**
     * ใช้ระบุ Container ที่เป็น footer
     */
    public void setup (ViewGroup container, FooterListener listener) {
        this.container = container;
        this.listener = listener;

        this.context = container.getContext();
        // When the container reports no context, the static FragmentTabs.instance is used in its
        // place. initViews then needs the container to already hold all five buttons.
        this.context = context == null ? FragmentTabs.instance:context;
        initViews();
    }

    public ViewGroup getContainer () {
        return container;
    }

    /**
     * ใช้ Singleton ผ่าน getInstance()
     */
    public synchronized static FooterMenuController getInstance () {
        // Created lazily on the first call. The method is synchronized so that two threads making
        // that first call get the same object.
        if (instance == null) {
            instance = new FooterMenuController();
        }

        return instance;
    }


    public void attachToListView(ListView listView, AbsListView.OnScrollListener scrollListener){
        // Without a container there is nothing to slide, so the caller's listener is set directly
        // and still receives scroll events.
        if(container != null && listView!=null){
            listView.setOnScrollListener(buildListQuickReturn(scrollListener));
        } else if (listView != null) {
            listView.setOnScrollListener(scrollListener);
        }
    }

    public void attachToGridView(GridView gridView, AbsListView.OnScrollListener scrollListener){
        // Unlike the list version, nothing is attached when no container is set, so scrollListener
        // then gets no events from this grid.
        if(container != null && gridView!=null){
            gridView.setOnScrollListener(buildListQuickReturn(scrollListener));
        }
    }

    public void attachToRecyclerView(RecyclerView recyclerView, RecyclerView.OnScrollListener scrollListener){
        // addOnScrollListener adds to any listeners the recycler already has. The list and grid
        // versions instead replace the view's single scroll listener.
        if(container != null && recyclerView!=null){
            recyclerView.addOnScrollListener(buildRecyclerQuickReturn(recyclerView,
                    scrollListener));
        }
    }


    private com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener buildListQuickReturn(
            AbsListView.OnScrollListener scrollListener){
        int footerHeightPx = Dimens.dpToPx(footerHeightDp, context);


        // isSnappable lets the library settle the footer fully shown or fully hidden when
        // scrolling stops. footerHeightPx sets how far the footer translates.
        com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener listQuickReturn =
                new com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener.Builder(
                        com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType.FOOTER)
                        .footer(container)
                        .isSnappable(true)
                        .minFooterTranslation(footerHeightPx)
                        .build();

        // if you have another scrollListener, just set it onto QuickReturn
        if(scrollListener != null){
            // The list holds only one scroll listener, so the caller's listener is chained through
            // the quick-return listener instead of being replaced by it.
            listQuickReturn.registerExtraOnScrollListener(scrollListener);
        }

        return listQuickReturn;
    }

    private com.etiennelawlor.quickreturn.library.listeners.QuickReturnRecyclerViewOnScrollListener buildRecyclerQuickReturn(
            RecyclerView recyclerView, RecyclerView.OnScrollListener scrollListener){
        int footerHeightPx = Dimens.dpToPx(footerHeightDp, context);

        // columnCount is 2 for any StaggeredGridLayoutManager, whatever its own span count, and 1
        // for every other manager. If no layout manager is set yet, the instanceof check is false
        // and the count is also 1.
        com.etiennelawlor.quickreturn.library.listeners.QuickReturnRecyclerViewOnScrollListener recyclerQuickReturn =
                new com.etiennelawlor.quickreturn.library.listeners.QuickReturnRecyclerViewOnScrollListener.Builder(
                        com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType.FOOTER)
                        .footer(container)
                        .isSnappable(true)
                        .minFooterTranslation(footerHeightPx)
                        .columnCount(recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager ? 2 : 1)
                        .build();

        if(scrollListener!= null){
            recyclerQuickReturn.registerExtraOnScrollListener(scrollListener);
        }

        return recyclerQuickReturn;
    }

    public void animateFooterIn () {
        try {
            // Animates translationY from wherever scrolling left it back to 0, the fully shown
            // position, over 100 ms. Any exception, such as a null container before setup, is
            // swallowed, so the call then does nothing.
            ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY",
                    new float[] {container.getTranslationY(), 0});
            animator.setDuration(100);
            animator.start();
        } catch (Exception e) {
        }

    }

    /**
     * Footer callbacks: one for each plain button, plus onTitleSelected, which receives the title
     * button view and the title chosen in the popup.
     */
    public static interface FooterListener {
        public void onFirstTabClick (View view);
        public void onTitleSelected(View view, String title);
        public void onSecondTabClick (View view);
        public void onThirdTabClick (View view);
        public void onFourthTabClick (View view);
    }

    private void initViews () {
        // refs all views
        titleViews = new ArrayList<TextView>();
        iconViews = new ArrayList<ImageView>();

        // Each lookup must find a LinearLayout with that id in the container. A button that is not
        // found stays null, and the setOnClickListener calls below then throw.
        homeButton = (LinearLayout) container.findViewById(ResourceIds.ViewIds.footerHomeButton);
        secondButton = (LinearLayout) container.findViewById(ResourceIds.ViewIds.footerSecondButton);
        titleButton = (LinearLayout) container.findViewById(ResourceIds.ViewIds.footerTitleButton);
        thirdButton = (LinearLayout) container.findViewById(ResourceIds.ViewIds.footerThirdButton);
        fourthButton = (LinearLayout) container.findViewById(ResourceIds.ViewIds.footerFourthButton);

        titleText = (TextView) container.findViewById(ResourceIds.ViewIds.footerTitleText);

        // All five buttons share clickListener, which tells them apart by view id. Its field
        // initializer has already run, so it is not null here.
        homeButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);
        titleButton.setOnClickListener(clickListener);
        thirdButton.setOnClickListener(clickListener);
        fourthButton.setOnClickListener(clickListener);

        // Every direct child of the container is cast to LinearLayout, so a child of any other
        // type throws ClassCastException. Only one level of nesting is scanned.
        for (int i = 0 ; i < container.getChildCount () ; i++) {
            View child = container.getChildAt(i);
            LinearLayout layout = (LinearLayout) child;
            for (int j = 0 ; j < layout.getChildCount() ; j++) {
                View subChild = layout.getChildAt(j);

                if (subChild instanceof TextView) {
                    TextView textView = (TextView) subChild;
                    // The view is fetched again by its id from the whole container, so the list
                    // stores the first view there carrying that id.
                    titleViews.add((TextView) container.findViewById(textView.getId()));
                }

                if (subChild instanceof ImageView) {
                    iconViews.add((ImageView) container.findViewById(subChild.getId()));
                }
            }

        }
    }

    public void selectTab (String tabName) {
        // Rebuilds the view lists if they were never filled. This still depends on the container
        // set by setup.
        if (titleViews == null || titleViews.size() <= 0) {
            initViews();
        }

        updateTitle(tabName);

        String currentSelectedTitle = tabName;
        for (int i = 0 ; i < titleViews.size () ; i++) {
            TextView currentTitleView = titleViews.get(i);
            ImageView currentIconView = iconViews.get(i);
            // Matching is by exact displayed text. For tab name "A", the button whose text reads
            // "A" gets its title and icon disabled, which marks it as selected, and every other
            // button is re-enabled.
            if (currentTitleView.getText().toString().equals(currentSelectedTitle)) {
                // selected.
                currentTitleView.setEnabled(false);
                currentIconView.setEnabled(false);
            } else {
                currentTitleView.setEnabled(true);
                currentIconView.setEnabled(true);
            }
        }
    }

    private void updateTitle (String title) {
        for (int titleId : titleStringIds) {
            // A name matching none of the four titles leaves the title text unchanged.
            if (title.equals(context.getString(titleId))) {
                titleText.setText(title);
            }
        }

    }

    private melnevex.libv3.ui.custom.FooterArcMenus.MenuPopup buildPopupMenu (final View view) {
        // Each call builds a fresh popup and replaces the stored one. The popup reads its current
        // title from titleText; a selection rewrites titleText and tells the listener, passing the
        // title button as the view.
        popupMenu = new melnevex.libv3.ui.custom.FooterArcMenus.MenuPopup(context) {
            @Override
            public String getCurrentTitle() {
                return titleText.getText().toString();
            }

            @Override
            public void onMenuSelected(String title) {
                titleText.setText(title);

                listener.onTitleSelected(view, title);
            }
        };

        return popupMenu;
    }


    /**
     * Dispatches by view id, so each button needs a distinct id. A view whose id matches none of
     * the five does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == homeButton.getId()) {
                listener.onFirstTabClick(v);
            } else if (v.getId() == secondButton.getId()) {
                listener.onSecondTabClick(v);
            } else if (v.getId() == titleButton.getId()) {
                // popup menu
                if (popupMenu == null || (popupMenu != null && !popupMenu.isShowing())) {
                    buildPopupMenu(v).show();
                }
            } else if (v.getId() == thirdButton.getId()) {
                listener.onThirdTabClick(v);
            } else if (v.getId() == fourthButton.getId()) {
                listener.onFourthTabClick(v);
            }
        }
    };
}
