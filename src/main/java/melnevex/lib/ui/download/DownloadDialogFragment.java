/*
 * Shows the download queue as a dialog or an embedded fragment. The view holds a RecyclerView and
 * a header. The list's adapter chain is MagazineExpandableAdapter over DownloadExpandableAdapter,
 * wrapped first by the expandable manager and then by the drag-drop manager, with a touch guard
 * attached. The buttons call the DownloadManager singleton to clear, pause, or switch between
 * running and stopped. A background PollTask ticks every 300 ms; on the UI thread each tick
 * rebuilds the adapter's groups from the manager and redraws them. onStart starts polling, onStop
 * ends it and resumes downloading if anything is queued, and onDestroy releases the list
 * machinery. In full-screen mode the dialog window is resized to 98% by 90% of the screen.
 */
package melnevex.lib.ui.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.util.Observable;

import melnevex.lib.Dimens;
import melnevex.lib.DownloadManager;
import melnevex.lib.R;
import melnevex.lib.base.BaseFragment;

/**
 * fullScreen and showHeader are also kept in the arguments, which onCreate reads back when the
 * system re-creates the dialog through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class DownloadDialogFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerViewExpandableItemManager expandableManager;

    private com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager dragManager;
    private com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager touchGuardManager;
    private MagazineExpandableAdapter managedAdapter;
    private DownloadExpandableAdapter downloadAdapter;

    /**
     * Outermost adapter in the chain, the one set on the RecyclerView; onDestroy releases the
     * whole chain through it with WrapperAdapterUtils.releaseAll.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private TextView clearAllButton;
    private TextView toggleButton;
    private TextView pauseAllButton;
    /**
     * Null until the first bindButtons call, then replaced with a new task each time onStart finds
     * the previous one stopped.
     */
    private PollTask pollTask;

    private boolean fullScreen;
    private boolean showHeader;

    public DownloadDialogFragment() {
        this(false, false);
    }

    public DownloadDialogFragment(boolean fullScreen, boolean showHeader) {
        this.fullScreen = fullScreen;
        this.showHeader = showHeader;
        Bundle args = new Bundle();
        args.putBoolean("fullScreen", fullScreen);
        args.putBoolean("showHeader", showHeader);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null here because both constructors call setArguments.
        fullScreen = getArguments().getBoolean("fullScreen");
        showHeader = getArguments().getBoolean("showHeader");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.download_queue, container, false);
    }

    @Override
    protected void loadData() {
    }


    @Override
    protected String getScreenName() {
        return "download-queue";
    }

    /**
     * Called after toggleDownloads so rows rebind at once with the new showSwipeTarget value,
     * without waiting for the next poll tick.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.toggle_downloads) {
                toggleDownloads();
                refreshAdapter();
            }
        }
    };

    private DownloadManager.QueueListener queueListener = new DownloadManager.QueueListener() {
        @Override
        public void onQueueChanged() {
        }
    };

    private DownloadManager.CompletionCallback downloadListener = new DownloadManager.CompletionCallback() {
        @Override
        public void onComplete() {
        }
    };

    /**
     * The poll task is created and executed here only the first time; onStart makes a new one
     * after a stop, since an AsyncTask instance can be executed only once.
     */
    private void bindButtons() {
        // onStart calls bindButtons every time; setOnClickListener replaces the previous listener,
        // so repeated starts never stack listeners.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().clearAll();
            }
        });

        pauseAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadManager.getInstance().pauseAll();
            }
        });

        if (pollTask == null) {
            pollTask = new PollTask();
            pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews looks everything up through getView(), which is only non-null once
        // onCreateView has returned, so it must run here and not in onCreate.
        initViews(savedInstanceState);
    }


    @Override
    public void update(Observable observable, Object data) {
    }

    private void initViews(Bundle savedInstanceState) {
        clearAllButton = (TextView) getView().findViewById(R.id.start_all);
        pauseAllButton = (TextView) getView().findViewById(R.id.pause_all);
        toggleButton = (TextView) getView().findViewById(R.id.toggle_downloads);
        toggleButton.setOnClickListener(toggleClickListener);

        recyclerView = (RecyclerView) getView().findViewById(R.id.download_list);

        layoutManager = new LinearLayoutManager(getActivity());

        // Restores the expand/collapse state stored under this key; on first creation there is no
        // bundle and the manager starts fresh.
        Parcelable eimSavedState = (savedInstanceState != null) ? savedInstanceState.getParcelable(
                        "RecyclerViewExpandableItemManager") :
                null;
        expandableManager = new RecyclerViewExpandableItemManager(eimSavedState);

        touchGuardManager = new com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while item animations run, so the user cannot scroll rows that
        // are still moving.
        touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchGuardManager.setEnabled(true);


        dragManager = new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager();

        downloadAdapter = new DownloadExpandableAdapter();
        // managedAdapter presents downloadAdapter's groups and children and gets the expandable
        // manager so it can work with expansion state.
        managedAdapter = new MagazineExpandableAdapter(getActivity(), expandableManager, downloadAdapter);

        //adapter
        final RecyclerView.Adapter eamAdapter = expandableManager
                .createWrappedAdapter(managedAdapter);

        // Wrapping order matters for release: the expandable manager wraps managedAdapter, and the
        // drag manager wraps that result.
        wrappedAdapter = dragManager.createWrappedAdapter(eamAdapter);

        com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator animator = new
                com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        // Without change animations, the notifyDataSetChanged calls that PollTask makes every 300
        // ms redraw rows in place instead of cross-fading them.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);


        touchGuardManager.attachRecyclerView(recyclerView);
        dragManager.attachRecyclerView(recyclerView);
        expandableManager.attachRecyclerView(recyclerView);

        TextView tvHeader = (TextView) getView().findViewById(R.id.download_header);
        if (showHeader) {
            // -1 means no color was set, so an int color equal to -1 is also treated as unset;
            // setBackgroundColor only takes effect if called before the view is created.
            if (backgroundColor != -1)
                tvHeader.setBackgroundColor(backgroundColor);
            tvHeader.setVisibility(View.VISIBLE);
        } else {
            tvHeader.setVisibility(View.GONE);
        }

        // initialize
        final int size = downloadAdapter.getGroupCount();
        // DownloadExpandableAdapter always builds three groups, so this expands groups 0 to 2 when
        // the list is first shown.
        for (int i = 0; i < size; i++) {
            expandableManager.expandGroup(i);
        }

    }

    /**
     * The current label picks the action: when it equals downloads_running, stopDownloads runs,
     * otherwise startDownloads does. Each one sets the other label, so clicks alternate.
     */
    private void toggleDownloads() {
        String label = getActivity().getResources().getString(R.string.downloads_running);
        // The layout supplies the initial text; any label other than downloads_running, including
        // that one, makes the first click start downloads.
        if (label.equals(toggleButton.getText())) {
            stopDownloads();
        } else {
            startDownloads();
        }
    }

    private void stopDownloads() {
        DownloadManager.getInstance().stopCurrent();
        toggleButton.setText(getActivity().getResources().getString(R.string.downloads_stopped));
        // Only sets the flag; the click listener's refreshAdapter call is what makes the list show
        // it.
        managedAdapter.showSwipeTarget = true;
    }

    private void startDownloads() {
        toggleButton.setText(getActivity().getResources().getString(R.string.downloads_running));
        managedAdapter.showSwipeTarget = false;
        DownloadManager.getInstance().startDownloading();
    }

    /**
     * Used from onStop, so leaving the screen resumes downloading whenever the queue is non-empty,
     * even after the user pressed stop.
     */
    private void startIfQueued() {
        if (DownloadManager.getInstance().getQueueSize() > 0)
            DownloadManager.getInstance().startDownloading();
    }


    public void refreshAdapter() {
        // managedAdapter is null before initViews and after onDestroy, so calls in those windows
        // do nothing.
        if (managedAdapter != null)
            managedAdapter.notifyDataSetChanged();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested on the fresh dialog before any content view is set
        // on it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        updateDialogSize();
        return dialog;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the window size so the 98% and 90% fractions follow the new screen
        // dimensions, for example after rotation.
        updateDialogSize();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By now the dialog exists and has its content, so updateDialogSize can apply the layout
        // to its window.
        updateDialogSize();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop only clears the flag; the background loop exits after its current 300 ms sleep, and
        // onStart then sees running false and creates a new task.
        if (pollTask.running)
            pollTask.stop();

        startIfQueued();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();

        registerObserver();

        bindButtons();

        // On the first start, bindButtons has just created a task with running true, so none is
        // added here. After a stop, running is false, so a new task replaces the old one.
        if (pollTask != null && !pollTask.running) {
            pollTask = new PollTask();
            pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dragManager is nulled below, and updateAdapter skips its work while dragManager is null,
        // so a tick that arrives after this point changes nothing.
        pollTask.stop();
        if (dragManager != null) {
            dragManager.release();
            dragManager = null;
        }

        if (touchGuardManager != null) {
            touchGuardManager.release();
            touchGuardManager = null;
        }

        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
        }

        if (recyclerView != null) {
            // Detaching the animator and adapter first leaves the RecyclerView holding no
            // reference to the chain that is released next.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        managedAdapter = null;
        layoutManager = null;

        downloadListener = null;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        // The style must be set before super.show creates the dialog. Below Honeycomb it is always
        // Theme_Dialog. Otherwise Holo Light is used unless both fullScreen and showHeader are
        // true, so fullScreen true with showHeader false still gets Holo Light.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else {
            if (!showHeader || !fullScreen)
                setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        super.show(manager, tag);
    }


    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // Same style choice as the FragmentManager variant; returns the back-stack id that
        // super.show gives.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        } else {
            if (!showHeader || !fullScreen)
                setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        return super.show(transaction, tag);
    }

    private int backgroundColor = -1;

    public void setBackgroundColor(int value) {
        backgroundColor = value;
    }

    private void updateDialogSize() {
        // Resizes only in full-screen mode with a dialog present. getDialog() is null when the
        // fragment is embedded rather than shown as a dialog.
        if (fullScreen) {
            if (getDialog() != null) {
                // A screen width of 400 gives (int)(400 * 0.98f) = 392, which Dimens.toPixels then
                // converts; height uses 0.90 the same way.
                int width = Dimens.toPixels((int) (Dimens.getScreenWidth(getActivity()) * 0.98f), getActivity());
                int height = Dimens.toPixels((int) (Dimens.getScreenHeight(getActivity()) * 0.90f), getActivity());
                getDialog().getWindow().setLayout(width, height);
            }
        }
    }

    // Reloads the list every 300 ms while running and no drag is in progress.
    private class PollTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts true so a newly executed task begins looping at once; stop() is the only thing
         * that clears it.
         */
        boolean running = true;

        @Override
        protected Void doInBackground(Void... params) {
            return poll(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateAdapter(values);
        }

        public void stop() {
            running = false;
        }

        protected Void poll(Void... params) {
            while (running) {
                // Queues onProgressUpdate on the UI thread, then sleeps. An interrupt is only
                // logged and the loop goes on, so only running ends it.
                publishProgress();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void updateAdapter(Void... params) {
            super.onProgressUpdate();
            // Skips the rebuild while a drag is in progress, so the dragged row's groups are not
            // replaced under the user.
            if (dragManager != null && !dragManager.isDragging()) {
                downloadAdapter.reload();
                refreshAdapter();
            }
        }
    }


}
