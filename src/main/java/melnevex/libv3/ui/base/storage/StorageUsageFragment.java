/*
 * Shows a screen for managing storage used by downloaded books: a settings header with limit and
 * usage bars, then one row per downloaded item that can be pinned or deleted. usageItems feeds the
 * anonymous expandable adapter, where index 0 is always a settings-section header followed by what
 * UsageStorageManager reports. The header view wires switches, seek bars and the clean-up button,
 * and it starts loadStorageData, which fills the bars first from cached preferences and then from
 * the real read. Limits and flags are stored in per-user SharedPreferences, and
 * minLimitMB/minLimitBytes are shared fields on the manager that updateUsage recomputes.
 */
package melnevex.libv3.ui.base.storage;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import melnevex.lib.PreferenceUtils;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.listener.SizeCalculationListener;
import melnevex.lib.v3.data.adapter.usagestorage.ReadDownloadedBookListener;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItem;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.libv3.ExpandHelper;
import melnevex.libv3.ResourceIds.DrawableIds;
import melnevex.libv3.ResourceIds.LayoutIds;
import melnevex.libv3.ResourceIds.StringIds;
import melnevex.libv3.ResourceIds.ViewIds;
import melnevex.libv3.ui.base.pricedialog.ProgressDialog2;
import melnevex.libv3.ui.custom.LoadingDialog;
import melnevex.libv3.utilities.StringUtils;
import melnevex.libv3.utilities.UsageStorageManager;

/**
 * Owns the storage screen UI; most fields are assigned lazily when the header row is first
 * created, not in onCreate.
 */
public class StorageUsageFragment extends Fragment {
    private View rootView;
    private FrameLayout rootFrame;
    private LinearLayout emptyView;
    private ExpandableListView usageList;
    private BaseExpandableListAdapter usageAdapter;
    private UsageStorageManager storageHelper;
    private TextView sizeLabel;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * usageBar shows the chosen limit (progress) over the used cache (secondary progress);
     * limitBar is the user-dragged control, offset by minLimitMB.
     */
    private SeekBar usageBar, limitBar;
    /**
     * usedBytes holds the last measured cache size; limitBytes is the threshold it is compared
     * against and is set only by the clean-up button.
     */
    private long usedBytes, limitBytes;

    private ExpandHelper listHelper = new ExpandHelper();
    /**
     * Backing list for the adapter; group position maps directly to list index, and index 0 is
     * reserved for the header item.
     */
    private List<UsageItemTarget> usageItems = new ArrayList<>();
    private Switch askDeleteSwitch, autoDeleteSwitch;

    private TextView limitLabel, usedLabel, freeLabel;
    private int limitMb = 0;

    private ProgressDialog2 usageLoader;
    private LinearLayout loadingLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created with getActivity(), which is available here because onCreate runs after the
        // fragment is attached.
        usageLoader = new ProgressDialog2(this.getActivity());
        storageHelper = UsageStorageManager.getInstance2();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootFrame is kept across onCreateView calls, so inflation and setupViews run only once
        // per fragment instance and later calls return the same frame.
        if (rootFrame == null) {
            rootView = inflater.inflate(LayoutIds.storageUsage, container, false);
            setupViews(rootView);
            createRootFrame();
            rootFrame.addView(rootView);
        }
        return rootFrame;
    }
    private void createRootFrame() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Wraps the inflated layout in a full-size frame that is marked clickable, so touches on
        // empty areas are consumed by the frame rather than passing to views behind the fragment.
        rootFrame = new FrameLayout(getActivity());
        rootFrame.setLayoutParams(params);
        rootFrame.setClickable(true);
    }


    private void setupViews(View pView) {
        usageList = (ExpandableListView) pView.findViewById(ViewIds.usageList);
        // A transparent drawable replaces the default expand/collapse arrow on every group row.
        usageList.setGroupIndicator(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        setupGroupClick();
        usageAdapter = createAdapter();
        usageList.setAdapter(usageAdapter);
        // listHelper is attached after the adapter is set, and getGroupView later hands it each
        // row's front and delete views.
        listHelper.attach(usageList);

        /*Add header view*/
        UsageItem headerItem = new UsageItem();
        // Seeds the list with only the header, so the settings section renders before any
        // downloaded items are loaded.
        usageItems.clear();
        headerItem.setItemType(UsageItemTarget.TYPE_SETTING_SECTION);
        usageItems.add(headerItem);
    }

    private void setupGroupClick() {
        usageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView pExpandableListView, View pView, int pI, long pL) {
                // Returning true marks the click as handled, so tapping a group never expands or
                // collapses it.
                return true;
            }
        });
    }
    private BaseExpandableListAdapter createAdapter(){
        return new BaseExpandableListAdapter() {
            @Override
            public UsageItemTarget getChild(int pGroupPosition, int pChildPosition) {
                return usageItems.get(pGroupPosition).getListChild().get(pChildPosition);
            }

            @Override
            public long getChildId(int pGroupPosition, int pChildPosition) {
                // Ids are plain positions; hasStableIds returns false, so the list does not rely
                // on them across data changes.
                return pChildPosition;
            }

            @Override
            public View getChildView(int pGroupPosition, int pChildPosition, boolean pB, View pView, ViewGroup pViewGroup) {
                return null;
            }

            @Override
            public int getChildrenCount(int pGroupPosition) {
                // Throws if pGroupPosition is outside usageItems, so group positions must come
                // from the current list.
                return usageItems.get(pGroupPosition).getListChild().size();
            }

            @Override
            public UsageItemTarget getGroup(int pGroupPosition) {
                return usageItems.get(pGroupPosition);
            }

            @Override
            public int getGroupCount() {
                return usageItems.size();
            }

            @Override
            public long getGroupId(int pGroupPosition) {
                return pGroupPosition;
            }


            @Override
            public int getChildTypeCount() {
                // The framework requires each group type to fall in the range 0 to this count
                // minus one, so the four TYPE_ constants handled in getGroupView must map into
                // that range.
                return 1;
            }

            @Override
            public int getGroupType(int pGroupPosition) {
                // The item type doubles as the view type, so recycled views passed in as pView
                // always match the case chosen below.
                return usageItems.get(pGroupPosition).getItemType();
            }

            @Override
            public int getGroupTypeCount() {
                return 4;
            }

            @Override
            public View getGroupView(int pGroupPosition, boolean pB, View pView, ViewGroup pViewGroup) {
                switch (getGroupType(pGroupPosition)) {
                    case UsageItemTarget.TYPE_SETTING_SECTION: {
                        if (pView == null) {
                            // The header is configured only when first created; a recycled header
                            // view keeps its listeners and labels and is not re-bound.
                            pView = new UsageHeaderView(getActivity());
                            // Also starts loadStorageData and the seek-bar wiring, so creating a
                            // new header view triggers a fresh storage read.
                            setupStorageViews(pView);
                        }
                        break;
                    }
                    case UsageItemTarget.TYPE_USAGE_BOOK_ITEM: {
                        final UsageItemTarget target = getGroup(pGroupPosition);
                        if (pView == null) {
                            pView = new UsageItemView(getActivity(), imageLoader);
                        }
                        final UsageItemView itemView = (UsageItemView) pView;
                        // Item rows are recycled, so binding, pin state and delete click are
                        // redone on every call, not only when pView is null.
                        itemView.bind(target);

                        final ImageView pinButton = (ImageView) itemView.findViewById(ViewIds.pinButton);
                        final ImageView deleteButton = (ImageView) itemView.findViewById(ViewIds.deleteButton);
                        itemView.setExpandHelper(listHelper);
                        bindPinButton(target, pinButton);
                        bindDeleteClick(target, itemView);
                        // Resets this row's front and delete views through listHelper, so a
                        // recycled row does not carry over the state of the item it showed before.
                        listHelper.reset(itemView.getFrontView(), itemView.getDeleteView());

                        break;
                    }
                    case UsageItemTarget.TYPE_USAGE_AUDIO_BOOK_ITEM: {
                        final UsageItemTarget target = getGroup(pGroupPosition);
                        if (pView == null) {
                            pView = new UsageItemView(getActivity(), imageLoader);
                        }
                        final UsageItemView itemView = (UsageItemView) pView;
                        itemView.bind(target);

                        final ImageView multiIssueButton = (ImageView) itemView.findViewById(ViewIds.multiIssueButton);
                        final ImageView pinButton = (ImageView) itemView.findViewById(ViewIds.pinButton);
                        final ImageView deleteButton = (ImageView) itemView.findViewById(ViewIds.deleteButton);

                        // Audio rows hide the multi-issue control and drop its listener each time,
                        // since the same view class also serves other rows.
                        multiIssueButton.setVisibility(View.GONE);
                        multiIssueButton.setOnClickListener(null);

                        itemView.setExpandHelper(listHelper);
                        bindPinButton(target, pinButton);
                        bindDeleteClick(target, itemView);
                        listHelper.reset(itemView.getFrontView(), itemView.getDeleteView());

                        break;
                    }
                    case UsageItemTarget.TYPE_USAGE_ITEM_SEPARATOR: {
                        UsageItemTarget target = getGroup(pGroupPosition);
                        if (pView == null) {
                            // Inflated with no parent, and the text is set on every call so a
                            // recycled separator shows its current group's title.
                            pView = getActivity().getLayoutInflater().inflate(LayoutIds.usageGroupTitle, null);
                        }
                        TextView groupTitleLabel = (TextView) pView.findViewById(ViewIds.groupTitleText);
                        groupTitleLabel.setText(target.getText());
                        break;
                    }
                }

                return pView;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int pGroupPosition, int pChildPosition) {
                return true;
            }
        };
    }

    /**
     * Wires the header row: finds labels and bars, restores switch states from preferences, hooks
     * up clean-up, then loads data and attaches seek-bar listeners in that order.
     */
    private void setupStorageViews(View view) {
        // Field names differ from what they show: limitLabel shows cache used, usedLabel shows
        // free space, freeLabel shows the minimum limit, and sizeLabel shows the chosen limit.
        limitLabel = (TextView) view.findViewById(ViewIds.cacheSizeText);
        usedLabel = (TextView) view.findViewById(ViewIds.availableSizeText);
        freeLabel = (TextView) view.findViewById(ViewIds.minLimitText);
        sizeLabel = (TextView) view.findViewById(ViewIds.limitSizeText);

        usageBar = (SeekBar) view.findViewById(ViewIds.usageSeekBar);
        limitBar = (SeekBar) view.findViewById(ViewIds.limitSeekBar);
        // Tints the limit bar's progress drawable grey; SRC_IN keeps the drawable's shape and
        // replaces its colour.
        limitBar.getProgressDrawable().setColorFilter(Color.parseColor("#A9A9A9"), PorterDuff.Mode.SRC_IN);

        /*Load Loading layout*/
        loadingLayout = (LinearLayout) view.findViewById(ViewIds.loadingLayout);
        /*Load empty View*/
        emptyView = (LinearLayout) view.findViewById(ViewIds.emptyLayout);

        // Placeholder shown until onPrepareUI or onFinishReadData supplies a cache size.
        limitLabel.setText(StringUtils.getString(getActivity(), StringIds.cacheUsed) + ": - ");

        /*setup switch*/
        askDeleteSwitch = (Switch) view.findViewById(ViewIds.askBeforeDeleteSwitch);
        autoDeleteSwitch = (Switch) view.findViewById(ViewIds.autoDeleteSwitch);
        CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // One listener serves both switches; the component id decides which preference is
                // written.
                if (compoundButton.getId() == askDeleteSwitch.getId()) {
                    SharedPreferences.Editor putConfig = PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit();
                    putConfig.putBoolean(UsageStorageManager.getInstance2().KEY_ASK_BEFORE_DELETE, isChecked).commit();
                } else if (compoundButton.getId() == autoDeleteSwitch.getId()) {
                    SharedPreferences.Editor putConfig = PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit();
                    putConfig.putBoolean("key_user_storage_auto_delete", isChecked).commit();
                    // Showing or hiding the auto-delete options follows the auto-delete switch
                    // immediately, with no need to reload.
                    setLayoutVisible(isChecked, view);
                }
                compoundButton.setChecked(isChecked);
            }
        };
        // Initial states are set before listeners are attached, so restoring them does not write
        // preferences back or trigger the layout toggle.
        askDeleteSwitch.setChecked(isAskBeforeDelete());
        autoDeleteSwitch.setChecked(isAutoDelete());

        askDeleteSwitch.setOnCheckedChangeListener(onChecked);
        autoDeleteSwitch.setOnCheckedChangeListener(onChecked);

        final Button cleanUpButton = (Button) view.findViewById(ViewIds.cleanUpButton);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(ViewIds.cleanUpProgress);

        final SizeCalculationListener usageCallback = new SizeCalculationListener() {
            @Override
            public void onSizeCalculated(long sizeInBytes) {
                // The size callback can arrive after the fragment is detached; isAdded guards
                // every use of getActivity and the views.
                if (isAdded()) {
                    long limitSize = UsageStorageManager.getInstance2().getStorageLimitMB(getActivity());
                    // Used only for the dialog text; the comparison below uses limitBytes set by
                    // the clean-up button.
                    long limitSizeInBytes = storageHelper.MB * limitSize;
                    progressBar.setVisibility(View.GONE);
                    usedBytes = sizeInBytes;
                    /*Clear cache when bigger than limit setting*/
                    if (usedBytes > limitBytes) {
                        // With ask-before-delete on, clearing happens only on confirm; cancelling
                        // leaves the cache untouched.
                        if (isAskBeforeDelete()) {
                            if (getActivity() != null) {
                                AlertDialogs.showAlert(getActivity(), true, StringUtils.getString(getActivity(), StringIds.storageLimitTitle) + "!",
                                        StringUtils.getString(getActivity(), StringIds.storageLimitMessage) + " " + Formatter.formatFileSize(getActivity(), limitSizeInBytes) + " " + StringUtils.getString(getActivity(), StringIds.storageLimitMessageSuffix),
                                        StringUtils.getString(getActivity(), StringIds.confirm), StringUtils.getString(getActivity(), StringIds.cancel), true, true,
                                        new AlertDialogs.OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                clearStorage();
                                            }
                                        }, null);
                            }
                        } else {
                            clearStorage();
                        }
                    }
                }
            }

            @Override
            public void onCalculationStarted() {
                // Shows the spinner next to the clean-up button while the manager measures the
                // cache; onSizeCalculated hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }
        };
        cleanUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the limit fresh on each click, so a value just saved by the limit bar is
                // used.
                int limitSize = UsageStorageManager.getInstance2().getStorageLimitMB(getActivity());
                // limitBytes must be set before requestUsage is called, because the size
                // callback compares against it.
                limitBytes = limitSize * UsageStorageManager.getInstance2().MB;
                storageHelper.requestUsage(usageCallback);
            }
        });
        setLayoutVisible(isAutoDelete(), view);
        /*Load storage usage data*/
        loadStorageData();
        /*Set event change*/
        setupSeekBars();
    }

    /**
     * Shows a blocking dialog, clears the manager's cache on a background thread, then reloads the
     * item list and closes the dialog.
     */
    private void clearStorage() {
        final LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.show();
        new AsyncJob.AsyncJobBuilder<Object>()
                .doInBackground(new AsyncJob.AsyncAction<Object>() {
                    @Override
                    public Object doAsync() {
                        UsageStorageManager.getInstance2().clearCache();
                        return null;
                    }
                })
                .doWhenFinished(new AsyncJob.AsyncResultAction<Object>() {
                    @Override
                    public void onResult(Object result) {
                        // Reload and dismissal are skipped when the fragment is no longer attached
                        // at the time the job finishes.
                        if (isAdded()) {
                            reloadUsageItems();
                            dialog.dismiss();
                        }
                    }
                })
                .withExecutor(Executors.newSingleThreadExecutor())
                .create()
                .start();
    }

    /**
     * Links the limit bar to the usage bar and to the stored limit; bar progress 0 stands for
     * minLimitMB, so every conversion adds that offset.
     */
    private void setupSeekBars() {
        limitBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar pSeekBar, int progress, boolean fromUser) {
                // For example, with minLimitMB 500 and progress 1000, the usage bar shows 1500,
                // which is the effective limit in MB.
                usageBar.setProgress((int) (progress + UsageStorageManager.getInstance2().minLimitMB));
                // While dragging, the size label is refreshed only on every fifth step;
                // onStopTrackingTouch always writes the final value.
                if (progress % 5 == 0) {
                    sizeLabel.setText(Formatter.formatFileSize(getActivity(), progress * UsageStorageManager.getInstance2().MB + UsageStorageManager.getInstance2().minLimitBytes)+ "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar pSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar pSeekBar) {
                // Label bytes are progress × MB plus minLimitBytes, which equals the MB value
                // written to preferences below, times MB, as long as minLimitBytes matches
                // minLimitMB.
                sizeLabel.setText(Formatter.formatFileSize(getActivity(), pSeekBar.getProgress() * UsageStorageManager.getInstance2().MB + UsageStorageManager.getInstance2().minLimitBytes)+ "");
                usageBar.setProgress((int) (pSeekBar.getProgress() + UsageStorageManager.getInstance2().minLimitMB));
                // The limit is persisted only when the drag ends, in MB as progress plus
                // minLimitMB, for example 1000 + 500 = 1500.
                PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putInt("key_user_storage_limit", (int) (pSeekBar.getProgress()+UsageStorageManager.getInstance2().minLimitMB)).commit();
            }
        });
        // The usage bar only displays values and ignores touches
        usageBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
    /**
     * The auto-delete options fade in when shown but disappear without animation when hidden.
     */
    private void setLayoutVisible(boolean isVisible, View parent) {
        LinearLayout autoDeleteLayout = (LinearLayout) parent.findViewById(ViewIds.autoDeleteLayout);
        if (isVisible) {
            autoDeleteLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            autoDeleteLayout.setVisibility(View.VISIBLE);
        } else {
            autoDeleteLayout.setVisibility(View.GONE);
        }
    }
    private void loadStorageData() {
        // Loads the minimum limit first (500 when unset), because the listener fields below and
        // the bar offsets depend on it.
        UsageStorageManager.getInstance2().minLimitMB = PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).getLong("key_user_storage_min_data_limit", 500);

        storageHelper.loadDownloadedBooks(new ReadDownloadedBookListener() {
            // Listener state persists between its callbacks: onPrepareUI fills these from cache,
            // and onFinishReadData overwrites them with the measured size.
            long cacheBytes = 0, usedMb = 0, freeBytes = 0, freeMb = 0, maxMb;
            // The stored limit and its byte value are captured once, when this listener is
            // created, and reused in both callbacks.
            int storageLimitMb = UsageStorageManager.getInstance2().getStorageLimitMB(getActivity());
            long initialLimitBytes = storageLimitMb * storageHelper.MB;

            @Override
            public void onPrepareUI() {
                usageList.setEnabled(false);
                loadingLayout.setVisibility(View.VISIBLE);

                // Set from cache
                cacheBytes = PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).getLong("key_user_storage_cache_space_used", 0);
                usedMb = cacheBytes / storageHelper.MB;
                freeBytes = UsageStorageManager.getInstance2().getAvailableBytes(Environment.getExternalStorageDirectory().getPath());
                freeMb = freeBytes / storageHelper.MB;
                // The limit bar's range is everything that could be used (free + cached) minus the
                // minimum; for example, free 3000 MB + used 2048 MB − min 500 gives max 4548, and
                // the usage bar max is 5048.
                maxMb = (freeMb + usedMb) - UsageStorageManager.getInstance2().minLimitMB;
                limitBar.setMax((int) maxMb);
                usageBar.setMax((int) (freeMb + usedMb));
                usageBar.setSecondaryProgress((int) usedMb);

                // A stored limit of zero or more sets the bar from it; for example, a limit of
                // 1500 with min 500 gives limitBar progress 1000 and usageBar progress 1500.
                if (storageLimitMb > -1) {
                    limitBar.setProgress((int) (storageLimitMb - UsageStorageManager.getInstance2().minLimitMB));
                    usageBar.setProgress((int) (limitBar.getProgress() + UsageStorageManager.getInstance2().minLimitMB));
                    sizeLabel.setText(Formatter.formatFileSize(getActivity(), initialLimitBytes) + "");
                } else {
                    sizeLabel.setText(Formatter.formatFileSize(getActivity(), UsageStorageManager.getInstance2().minLimitBytes) + "");
                    PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putInt("key_user_storage_limit", (int) UsageStorageManager.getInstance2().minLimitMB).commit();
                }
                if (cacheBytes > 0) {
                    String cacheString = Formatter.formatFileSize(getActivity(), cacheBytes);
                    limitLabel.setText(cacheString);
                } else {
                    limitLabel.setText(StringUtils.getString(getActivity(), StringIds.cacheUsed) + ": - ");
                }
                if (storageLimitMb == -1)
                    PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putInt("key_user_storage_limit", (int) UsageStorageManager.getInstance2().minLimitMB).commit();
                String usageString = Formatter.formatFileSize(getActivity(), freeBytes);
                usedLabel.setText(usageString);
                // freeLabel uses minLimitBytes, which is recomputed only in updateUsage, not when
                // minLimitMB is read above.
                freeLabel.setText(Formatter.formatFileSize(getActivity(), UsageStorageManager.getInstance2().minLimitBytes) + "");
            }

            @Override
            public void onFinishReadDownloadUsageItem(List<UsageItemTarget> items) {
                // The header item is re-added first so it stays at index 0 whatever the manager
                // returns.
                if (isAdded()) {
                    usageItems.clear();
                    UsageItem headerItem = new UsageItem();
                    headerItem.setItemType(UsageItemTarget.TYPE_SETTING_SECTION);
                    usageItems.add(headerItem);
                    usageItems.addAll(items);
                    usageAdapter.notifyDataSetInvalidated();
                    usageAdapter.notifyDataSetChanged();
                    usageList.setEnabled(true);

                    // The empty view reflects only the loaded items; the header row is always
                    // present and is not counted.
                    if(items.size() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinishReadData(long pBytes) {
                // Runs with the measured cache size; updateUsage rewrites the stored limit and
                // minimum before the bar ranges are recomputed from freeMb and the new usedMb.
                if (isAdded()) {
                    loadingLayout.setVisibility(View.GONE);
                    cacheBytes = pBytes;
                    usedMb = pBytes / storageHelper.MB;
                    updateUsage(usedMb);
                    // freeMb is the value read in onPrepareUI and is not measured again here.
                    maxMb = (freeMb + usedMb) - UsageStorageManager.getInstance2().minLimitMB;
                    limitBar.setMax((int) maxMb);
                    usageBar.setMax((int) (freeMb + usedMb));
                    usageBar.setSecondaryProgress((int) usedMb);

                    if (storageLimitMb > -1) {
                        limitBar.setProgress((int) (storageLimitMb - UsageStorageManager.getInstance2().minLimitMB));
                        usageBar.setProgress((int) (limitBar.getProgress() + UsageStorageManager.getInstance2().minLimitMB));
                        sizeLabel.setText(Formatter.formatFileSize(getActivity(), initialLimitBytes) + "");
                    } else {
                        sizeLabel.setText(Formatter.formatFileSize(getActivity(), UsageStorageManager.getInstance2().minLimitBytes) + "");
                        PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putInt("key_user_storage_limit", (int) UsageStorageManager.getInstance2().minLimitMB).commit();
                    }
                    // A zero size shows the placeholder text instead of a formatted "0" size.
                    if (cacheBytes > 0) {
                        String cacheString = Formatter.formatFileSize(getActivity(), cacheBytes);
                        limitLabel.setText(cacheString);
                    } else {
                        limitLabel.setText(StringUtils.getString(getActivity(), StringIds.cacheUsed) + ": - ");
                    }
                }
            }
        });
    }

    /**
     * Clamps the stored limit to the space that exists and resets the minimum limit, then
     * refreshes the manager's shared minLimitMB and minLimitBytes.
     */
    private void updateUsage(long cacheSizeInMB) {
        long availableSpace = UsageStorageManager.getInstance2().getAvailableBytes(Environment.getExternalStorageDirectory().getPath());
        int limitSize = UsageStorageManager.getInstance2().getStorageLimitMB(getActivity());
        /*Re-check the stored limit against the available space*/
        if (limitSize >= ((availableSpace / storageHelper.MB) + cacheSizeInMB)) {
            PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putInt("key_user_storage_limit",
                    (int) (availableSpace / storageHelper.MB)).commit();
        } else if (limitSize < ((availableSpace / storageHelper.MB) + cacheSizeInMB)) {
            PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putInt("key_user_storage_limit", limitSize).commit();
        }

        // With less free space than DEFAULT_MIN_LIMIT_MB, the minimum becomes the free MB; for
        // example, 300 MB free gives a minimum of 300. Otherwise the default is stored.
        if (((availableSpace / UsageStorageManager.getInstance2().MB)) < UsageStorageManager.getInstance2().DEFAULT_MIN_LIMIT_MB) {
            PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putLong("key_user_storage_min_data_limit",
                    (availableSpace / UsageStorageManager.getInstance2().MB)).commit();
        } else {
            PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).edit().putLong("key_user_storage_min_data_limit",
                    UsageStorageManager.getInstance2().DEFAULT_MIN_LIMIT_MB).commit();
        }
        // Read back from preferences so the shared fields match what was just written;
        // minLimitBytes is derived from it in MB units.
        UsageStorageManager.getInstance2().minLimitMB = PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).getLong("key_user_storage_min_data_limit", 500);
        UsageStorageManager.getInstance2().minLimitBytes = UsageStorageManager.getInstance2().minLimitMB * storageHelper.MB;

    }

    /**
     * Reloads the item list and refreshes the cache size and free-space labels after a clear or a
     * delete; unlike loadStorageData, it does not reset the bar maxima or the limit bar position.
     */
    public void reloadUsageItems() {
        storageHelper.loadDownloadedBooks(new ReadDownloadedBookListener() {
            long cacheBytes = 0, usedMb = 0;
            @Override
            public void onPrepareUI() {
                usageList.setEnabled(false);
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinishReadDownloadUsageItem(List<UsageItemTarget> items) {
                if (isAdded()) {
                    UsageItem headerItem = new UsageItem();
                    usageItems.clear();
                    headerItem.setItemType(UsageItemTarget.TYPE_SETTING_SECTION);
                    usageItems.add(headerItem);
                    usageItems.addAll(items);
                    usageAdapter.notifyDataSetInvalidated();
                    usageAdapter.notifyDataSetChanged();
                    usageList.setEnabled(true);

                    if(items.size() == 0){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinishReadData(long pBytes) {
                if (isAdded()) {
                    loadingLayout.setVisibility(View.GONE);
                    cacheBytes = pBytes;
                    usedMb = pBytes / storageHelper.MB;
                    updateUsage(usedMb);
                    // Only the used-cache secondary progress is updated; the bar maxima keep the
                    // values set during the initial load.
                    usageBar.setSecondaryProgress((int) usedMb);
                    if (cacheBytes > 0) {
                        String cacheString = Formatter.formatFileSize(getActivity(), cacheBytes);
                        limitLabel.setText(cacheString);
                    } else {
                        limitLabel.setText(StringUtils.getString(getActivity(), StringIds.cacheUsed) + ": - ");
                    }
                    // Free space is measured again here rather than reused, so the label reflects
                    // space released by a clear or a delete.
                    long availableSpace = UsageStorageManager.getInstance2().getAvailableBytes(Environment.getExternalStorageDirectory().getPath());
                    String usageString = Formatter.formatFileSize(getActivity(), availableSpace);
                    usedLabel.setText(usageString);
                }
            }
        });
    }

    /**
     * Sets the pin icon from the stored state and toggles that state on tap, looking up the
     * manager by the target's pin key each time.
     */
    private void bindPinButton(final UsageItemTarget target, final ImageView pinButton) {
        if (storageHelper.isPinned(target.getPinKeyCode())) {
            pinButton.setImageDrawable(getResources().getDrawable(DrawableIds.pinned));
        } else {
            pinButton.setImageDrawable(getResources().getDrawable(DrawableIds.unpinned));
        }
        final String pinKey = target.getPinKeyCode();
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag, then reads it back, so the icon shows what the manager
                // reports rather than the intended value.
                storageHelper.setPinned(pinKey, !storageHelper.isPinned(pinKey));
                if (storageHelper.isPinned(pinKey)) {
                    pinButton.setImageDrawable(getResources().getDrawable(DrawableIds.pinned));
                } else {
                    pinButton.setImageDrawable(getResources().getDrawable(DrawableIds.unpinned));
                }
            }
        });
    }

    private void bindDeleteClick(final UsageItemTarget target, final UsageItemView itemView) {
        itemView.getDeleteView().setOnClickListener(new View.OnClickListener() {
            // title is a listener field and is rebuilt on each click from the target's current
            // data.
            String title;

            @Override
            public void onClick(View v) {
                if (target != null) {
                    // Book items build a fuller title; all other types use the plain text.
                    if (target.getItemType() == UsageItemTarget.TYPE_USAGE_BOOK_ITEM) {
                        LibraryIssueInfo issueInfo = target.getLibraryIssueInfo();
                        if (target.isLibraryItem()) {
                            // Library items combine the library title with its small title.
                            title = issueInfo.getTitle() + " " + issueInfo.smallTitle();
                        } else if (target.getIssueInfo() != null) {
                            title = target.getText() + " " + target.getIssueInfo().getIssueName();
                            // Avoids repeating a name; for example, text "Issue 5" with issue name
                            // "issue 5" gives just "Issue 5".
                            if (target.getText().equalsIgnoreCase(target.getIssueInfo().getIssueName())) {
                                title = target.getText();
                            }
                        }
                    } else {
                        title = target.getText();
                    }
                    Resources resources = StringUtils.getResources(getActivity());
                    AlertDialogs.showAlert(getActivity(), true, resources.getString(StringIds.deleteTitle)
                            + "?", resources.getString(StringIds.deleteMessage)+ " " + title + " ?", resources.getString(StringIds.confirm)
                            , (resources.getString(StringIds.cancel)), true, true, new AlertDialogs.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // On a successful delete the row is reset and removed locally so the
                            // list updates at once; the reload below runs whether or not the
                            // delete succeeded.
                            if (storageHelper.deleteTarget(target, true)) {
                                listHelper.reset(itemView.getFrontView(), itemView.getDeleteView());
                                usageItems.remove(target);
                                usageAdapter.notifyDataSetInvalidated();
                                usageAdapter.notifyDataSetChanged();
                            }
                            // Refreshes the list and the size labels from the manager after the
                            // confirmed delete.
                            reloadUsageItems();
                        }
                    }, null);
                }
            }
        });
    }

    private boolean isAskBeforeDelete() {
        // Reads a per-user flag that defaults to true, so users with no saved value are asked
        // before any clearing.
        return PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).getBoolean("key_user_storage_ask_before_delete", true);
    }

    private boolean isAutoDelete() {
        // Per-user auto-delete flag, also defaulting to true; it drives the switch state and the
        // visibility of the auto-delete options.
        return PreferenceUtils.getPreferences(getActivity(), ServiceManager.getInstance().getAccountManager().getAccount().getUserId()).getBoolean("key_user_storage_auto_delete", true);
    }
}
