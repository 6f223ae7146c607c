/*
 * Shows the download queue as a dialog fragment, using an ExpandableListView with three groups:
 * the current item, the rest of the queue, and every item from getAllItems. onStart builds the
 * data and adapter, registers a queue listener that regroups on every change, and starts a
 * background task. About every 200 ms that task triggers a redraw of the visible rows for the
 * current item. onStop unregisters the listener and stops the task. The window size and header
 * visibility come from the fullWidth and showHeader flags, which are kept in the fragment
 * arguments.
 */
package melnevex.lib.ui.download;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import melnevex.lib.Dimens;
import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;
import melnevex.lib.R;
import melnevex.lib.adapter.DownloadQueueAdapter;
import melnevex.lib.base.BaseFragment;
import melnevex.lib.ui.dialog.AlertDialogs;

public class DownloadQueueDialog extends BaseFragment {
    private ExpandableListView listView;
    private RefreshTask refreshTask;
    private int scrollState;
    private DownloadQueueAdapter adapter;
    private List<String> groupTitles;
    private List<DownloadItem> currentItems;
    private TextView clearAllButton;
    private TextView stopAllButton;

    /**
     * The keys are the group titles. The same map, title list and current list are reused across
     * refreshes, and they are the ones passed to the adapter's constructor. Later refreshes refill
     * them and call notifyDataSetChanged instead of building a new adapter.
     */
    private HashMap<String, List<DownloadItem>> childrenMap;
    private List<DownloadItem> pausedItems;
    private List<DownloadItem> queuedItems;
    /**
     * Regroups the lists whenever the manager reports a queue change. It is added in startRefresh
     * and removed in onStop, so there is one registration per start and stop cycle.
     */
    private DownloadManager.QueueListener queueListener = new DownloadManager.QueueListener() {
        @Override
        public void onQueueChanged() {
            refreshData();
        }
    };
    /**
     * -1 means no header color was set. Because of this, a color whose int value is -1 (opaque
     * white) is never applied.
     */
    private int highlightColor = -1;
	private boolean fullWidth;
	private boolean showHeader;
	public DownloadQueueDialog() {
		// The defaults leave the window size alone and hide the header.
		this(false, false);
	}
	/**
	 * The values are also kept in the arguments, which onCreate reads back when the system
	 * re-creates the dialog through the no-argument constructor.
	 */
	public DownloadQueueDialog(boolean fullWidth, boolean showHeader) {
		this.fullWidth = fullWidth;
		this.showHeader = showHeader;
		Bundle args = new Bundle();
		args.putBoolean("fullWidth", fullWidth);
		args.putBoolean("showHeader", showHeader);
		setArguments(args);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The constructor always calls setArguments, so getArguments is non-null here.
		fullWidth = getArguments().getBoolean("fullWidth");
		showHeader = getArguments().getBoolean("showHeader");
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before the dialog's content is set, which is why this
		// happens in onCreateDialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The size is applied again in onActivityCreated and onConfigurationChanged, so it follows
		// the current screen size, for example after a rotation.
		updateDialogSize();
		return dialog;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateDialogSize();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateDialogSize();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The window takes 98% of the screen width and 90% of its height, converted by
	 * Dimens.toPixels. For example, a width of 400 gives (int)392.0 = 392 before conversion. The
	 * null check covers calls made before the dialog exists.
	 */
	private void updateDialogSize() {
		if(fullWidth) {
			if(getDialog() != null) {
				int width = (int)(Dimens.getScreenWidth(getActivity())*0.98f);
				width = Dimens.toPixels(width, getActivity());
				int height = (int)(Dimens.getScreenHeight(getActivity())*0.9f);
				height = Dimens.toPixels(height, getActivity());
				getDialog().getWindow().setLayout(width, height);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		View view = inflater.inflate(R.layout.download_queue_dialog, container, false);
		bindViews(view);
		return view;
	}

	/**
	 * Runs on every onStart. refreshData must come before setAdapter, because its first call
	 * creates the adapter. The task is created first and only started at the end, after the
	 * listeners are in place.
	 */
	private void startRefresh() {
		this.refreshTask = new RefreshTask();
		refreshData();
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				DownloadQueueDialog.this.scrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
			}
		});

		this.clearAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialogs.showConfirm(getActivity(), true, getString(R.string.delete_title), getString(R.string.clear_all_message)
						, getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), true, false, new AlertDialogs.CancelCallback() {
							@Override
							public void onCancel() {
							}
						}, new AlertDialogs.ConfirmCallback() {
							@Override
							public void onConfirm() {
								DownloadManager.getInstance().clearAll();
							}
						});
			}
		});
		this.stopAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialogs.showConfirm(getActivity(), true, getString(R.string.stop_all_title), getString(R.string.stop_all_message)
						, getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), true, false, new AlertDialogs.CancelCallback() {
							@Override
							public void onCancel() {
							}
						}, new AlertDialogs.ConfirmCallback() {
							@Override
							public void onConfirm() {
								DownloadManager.getInstance().pauseAll();
							}
						});

			}
		});
		// Running on the thread pool executor keeps this endless loop from blocking other
		// AsyncTasks on the default serial executor.
		this.refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		DownloadManager.getInstance().addQueueListener(queueListener);
	}

	private void refreshData() {
		// The titles are built once, in a fixed order that later code indexes directly: 0 is
		// current, 1 is queued, 2 is paused.
		if (groupTitles == null || groupTitles.size() <= 0) {
			String[] titles = {"Downloading", "Queueing", "Pause"};
			groupTitles = new ArrayList<String>();
			for (String title : titles) {
				groupTitles.add(title);
			}
		}
		if (currentItems == null) {
			currentItems = new ArrayList<>();
		} else {
			currentItems.clear();
		}
		// When there is a current item, the queue's head is taken to be that item and is skipped.
		// For example, a queue of size 3 gives subList(1, 3), which holds two items, and a size of
		// 1 or 0 gives an empty list. subList is a view backed by the list getQueue returned.
		if (DownloadManager.getInstance().getCurrentItem() != null) {
			currentItems.add(DownloadManager.getInstance().getCurrentItem());
			int queueCount = DownloadManager.getInstance().getQueue().size();
			if (queueCount > 1) {
				queuedItems = DownloadManager.getInstance().getQueue().subList(1, queueCount);
			} else {
				queuedItems = new ArrayList<>();
			}
		} else {
			// With no current item, the whole queue forms the queued group.
			queuedItems = DownloadManager.getInstance().getQueue();
		}
		// The third group is filled from getAllItems as it is, without removing current or queued
		// items.
		pausedItems = DownloadManager.getInstance().getAllItems();
		if (childrenMap == null) {
			childrenMap = new HashMap<>();
		} else {
			childrenMap.clear();
		}
		childrenMap.put(groupTitles.get(0), currentItems);
		childrenMap.put(groupTitles.get(1), queuedItems);
		childrenMap.put(groupTitles.get(2), pausedItems);
		if (adapter == null) {
			adapter = new DownloadQueueAdapter(getActivity(), groupTitles, childrenMap);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void bindViews(View view) {
		listView = (ExpandableListView) view.findViewById(R.id.expandable_list);
		clearAllButton = (TextView) view.findViewById(R.id.clear_all_button);
		stopAllButton = (TextView) view.findViewById(R.id.stop_all_button);
		TextView headerText = (TextView) view.findViewById(R.id.header_text);
		// The header color only applies if setBackgroundColor was called before onCreateView.
		if(showHeader) {
			if(highlightColor !=-1 ) {
				headerText.setBackgroundColor(highlightColor);
			}
			headerText.setVisibility(View.VISIBLE);
		} else {
			headerText.setVisibility(View.GONE);
		}
	}

	/**
	 * Only stores the color. bindViews reads it when the view is created, so a later call has no
	 * effect on a view that is already showing.
	 */
	public void setBackgroundColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}

	@Override
	public void onStop() {
		DownloadManager.getInstance().removeQueueListener(queueListener);
		// stop only clears the flag. The loop exits after its current sleep, and an update that
		// was already posted can still reach the UI thread.
		refreshTask.stop();
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		onScreenStart();
		startRefresh();
	}

	@Override
	protected String getScreenName() {
		return "download-queue";
	}

	@Override
	protected void onSetup() {
	}

	@Override
	public void update(final Observable observable, final Object data) {
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Below Honeycomb the style is always Theme_Dialog. On later versions the no-frame Holo
		// Light style is used unless both showHeader and fullWidth are true, in which case the
		// style is left unchanged. setStyle must run before super.show creates the dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		} else {
			if(!showHeader || !fullWidth) {
				setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
			}

		}
		super.show(manager, tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Same style choice as the other show overload, so both ways of showing give the same
		// look.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		} else {
			if(!showHeader || !fullWidth) {
				setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
			}

		}
		return super.show(transaction, tag);
	}

    /**
     * Polls on a background thread and redraws rows on the UI thread through publishProgress.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        boolean running = true;

        @Override
        protected void onProgressUpdate(Void... values) {
            updateVisibleRows(values);
        }

        @Override
        protected Void doInBackground(Void... values) {
            return pollUpdates(values);
        }

        public void stop() {
            running = false;
        }

        /**
         * Posts an update, then sleeps about 200 ms, until stop is called. An interrupt is only
         * printed, so the running flag is the only thing that ends the loop.
         */
        protected Void pollUpdates(Void... values) {
            while (this.running) {
                publishProgress();

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void updateVisibleRows(Void... values) {
            super.onProgressUpdate();

            // update all visible views on the screen
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();

            // Flat positions from the first to the last visible row are converted to packed
            // positions. Group header rows are skipped.
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                long packedPosition = listView.getExpandableListPosition(i);
                if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

                    try {
                        // getChildAt indexes only the attached rows, so the flat position is made
                        // relative. For example, first visible 5 and i 7 give child 2.
                        View v = listView.getChildAt(i - firstVisiblePosition);
                        DownloadItem item = (DownloadItem) listView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                        // Only rows for the current item, matched with isSameIssue, are rebound.
                        // getChildView receives the existing view as convertView and its return
                        // value is ignored, so the refresh shows only if the adapter fills v in
                        // place. Any exception skips that row.
                        if (item.isSameIssue(DownloadManager.getInstance().getCurrentItem())) {
                            listView.getExpandableListAdapter().getChildView(groupPosition, childPosition, false, v, listView);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
    }
}
