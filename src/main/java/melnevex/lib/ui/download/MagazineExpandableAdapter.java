/*
 * Supplies rows for an expandable, draggable RecyclerView from the advrecyclerview library. Groups
 * and children come from an ExpandableAdapter data provider. Each library callback forwards to a
 * public method of the same purpose, and child moves go to dataProvider.moveChild. Child rows show
 * the same download details and delete and toggle buttons as a single download row. A child drag
 * can start only inside its swipe target, groups can never be dragged, and a group only toggles
 * when it is collapsed and the touch falls outside its swipe target.
 */
package melnevex.lib.ui.download;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;
import melnevex.lib.R;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.v3.app.AppConfig;

public class MagazineExpandableAdapter extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
		implements com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter {
	/**
	 * Read each time a child is bound, so changing it affects a row only once that row is rebound.
	 */
	public boolean showSwipeTarget = false;
	private ExpandableAdapter dataProvider;
	private Context context;
	private Handler handler = new Handler();
	private final RecyclerViewExpandableItemManager expandableManager;
	public MagazineExpandableAdapter(Context context, RecyclerViewExpandableItemManager expandableManager, ExpandableAdapter dataProvider) {
		this.context = context;
		this.expandableManager = expandableManager;
		this.dataProvider = dataProvider;

		// Stable ids require getGroupId and getChildId to return a fixed, distinct value per item.
		// Both take it from the provider's getId.
		setHasStableIds(true);
	}

	@Override
	public ItemDraggableRange onGetChildItemDraggableRange(RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
		return getChildDraggableRange((ChildViewHolder) holder, groupPosition, childPosition);
	}

	@Override
	public boolean onCheckGroupCanStartDrag(RecyclerView.ViewHolder holder, int groupPosition, int x, int y) {
		return canDragGroup((GroupViewHolder) holder, groupPosition, x, y);
	}

	@Override
	public boolean onCheckChildCanStartDrag(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int x, int y) {
		return canDragChild((ChildViewHolder) holder, groupPosition, childPosition, x, y);
	}

	@Override
	public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean isReverse) {
		return canExpandOrCollapseGroup((GroupViewHolder) holder, groupPosition, x, y, isReverse);
	}

	@Override
	public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
		return createGroupViewHolder(parent, viewType);
	}

	@Override
	public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int viewType) {
		bindGroupViewHolder((GroupViewHolder) holder, groupPosition, viewType);
	}

	@Override
	public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
		bindChildViewHolder((ChildViewHolder) holder, groupPosition, childPosition, viewType);
	}

	@Override
	public ItemDraggableRange onGetGroupItemDraggableRange(RecyclerView.ViewHolder holder, int groupPosition) {
		return getGroupDraggableRange((GroupViewHolder) holder, groupPosition);
	}

	@Override
	public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		return createChildViewHolder(parent, viewType);
	}

	/**
	 * Group moves do nothing. canDragGroup always returns false, so no group drag should start.
	 */
	@Override
	public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
	}

	@Override
	public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
		dataProvider.moveChild(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition);
	}

	@Override
	public int getGroupCount() {
		return dataProvider.getGroupCount();
	}

	@Override
	public int getChildCount(int groupPosition) {
		return dataProvider.getChildCount(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return dataProvider.getGroup(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return dataProvider.getChild(groupPosition, childPosition).getId();
	}

	@Override
	public int getGroupItemViewType(int groupPosition) {
		// There is a single view type for groups and for children, so the create methods ignore
		// viewType.
		return 0;
	}

	@Override
	public int getChildItemViewType(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Provide group view holder
	 */
	public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// attachToRoot is false because the RecyclerView attaches each holder's view itself.
		final View v = inflater.inflate(R.layout.download_group_item, parent, false);

		return new GroupViewHolder(v);
	}

	/**
	 * Provide child view holder
	 */
	public ChildViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		final View v = inflater.inflate(R.layout.download_child_item, parent, false);

		return new ChildViewHolder(v);
	}

	/**
	 * Actual data binding for group view holder
	 */
	public void bindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
		ExpandableAdapter.GroupItem groupInfo = dataProvider.getGroup(groupPosition);
		holder.titleText.setText(groupInfo.getTitle());
	}


	/**
	 * Actual data binding for child view holder
	 */
	public void bindChildViewHolder(final ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
		// A null child binds nothing, so the holder keeps whatever it showed before.
		ExpandableAdapter.ChildItem childItem = dataProvider.getChild(groupPosition, childPosition);
		if (childItem != null) {
			final DownloadItem downloadItem = childItem.getDownloadInfo();
			// Uses reference equality, so an equal but separate DownloadItem object does not count
			// as current.
			final boolean isCurrent = downloadItem == DownloadManager.getInstance().getCurrentItem();
			if(showSwipeTarget) {
				holder.swipeTarget.setVisibility(View.VISIBLE);
			} else {
				holder.swipeTarget.setVisibility(View.GONE);
			}
			// Listeners are set again on every bind so they capture this row's downloadItem, not
			// one from an earlier binding of the same holder.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AlertDialogs.showConfirm(context, true, context.getString(R.string.delete_title), context.getString(R.string.delete_item_message)
							, context.getString(R.string.dialog_confirm), context.getString(R.string.dialog_cancel), true, false, new AlertDialogs.CancelCallback() {
								@Override
								public void onCancel() {
								}
							}, new AlertDialogs.ConfirmCallback() {
								@Override
								public void onConfirm() {
									DownloadManager.getInstance().removeItem(downloadItem);

								}
							});
				}
			});
			holder.toggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The content description acts as the state here too. The cancel text enqueues
					// with false and switches the button to download. Any other text resets the
					// item, inserts it with true, and switches the button to cancel.
					if (holder.toggleButton.getContentDescription().toString().equals(context.getString(R.string.cancel_description))) {
						DownloadManager.getInstance().enqueue(downloadItem, false);
						holder.setDownloadState(context);
					} else {
						downloadItem.reset();
						DownloadManager.getInstance().insertItem(downloadItem, true);
						holder.setCancelState(context);
					}
				}
			});
			// Clears the bitmap so a recycled holder does not keep showing the previous cover
			// while the new one loads.
			holder.coverImage.setImageBitmap(null);
			DownloadEvent event = downloadItem.getEvent();
			ImageLoader.getInstance().displayImage(event.getCoverUrl(), holder.coverImage
					, AppConfig.getInstance().getImageLoaderConfig().getDisplayOptions());
			// Issue type 1 shows title and author. Other types show magazine name and name. The
			// bar's max is 100, so the percent is expected in 0 to 100.
			if (event.getMagazineIssueType() == 1) {
				holder.titleText.setText(event.getTitle());
				holder.authorText.setText(event.getAuthor());
			} else {
				holder.titleText.setText(event.getMagazineName());
				holder.authorText.setText(event.getName());
			}
			holder.percentText.setText(event.getCurrentContentPercent() + "%");
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(event.getCurrentContentPercent());
			// The current item shows download. Otherwise the button shows cancel when getAllItems
			// contains the item, and download when it does not.
			if (isCurrent) {
				holder.setDownloadState(this.context);
			} else if (DownloadManager.getInstance().getAllItems().contains(downloadItem)) {
				holder.setCancelState(this.context);
			} else {
				holder.setDownloadState(this.context);
			}
			String stateText = downloadItem.getState().toString();
			// For example, LoadInteractive with 3 of 10 loaded appends "3/10" directly after the
			// state text.
			if (downloadItem.getState() == DownloadItem.DownloadState.LoadInteractive) {
				stateText += downloadItem.getLoadedCount() + "/" + downloadItem.getTotalCount();
			}
			holder.statusText.setText(stateText);
		}
	}

	/**
	 * Returns false for expanded groups, for holders whose itemView is not enabled or not clickable, and
	 * when the layout has no swipe_target. Otherwise it returns true only for points outside the
	 * swipe target.
	 */
	public boolean canExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean isReverse) {
		if (dataProvider.getGroup(groupPosition).isExpanded()) {
			return false;
		}
		if (!holder.itemView.isEnabled() || !holder.itemView.isClickable()) {
			return false;
		}

		ViewGroup vg = holder.itemContainer;
		View v = holder.swipeTarget;
		if (v != null) {
			// The touch point is moved into the container's frame: its left or top plus its
			// translation, rounded by adding 0.5 and truncating. For example, left 10 and
			// translation 3.6 give 10 + 4 = 14. Negative translations round toward zero, so -3.6
			// becomes -3.
			int tx = vg.getLeft() + (int) (ViewCompat.getTranslationX(vg) + 0.5f);
			int ty = vg.getTop() + (int) (ViewCompat.getTranslationY(vg) + 0.5f);

			return !isPointInView(v, x - tx, y - ty);
		} else {
			return false;
		}
	}

	/**
	 * Tests against v's bounds plus v's own translation, in the coordinate space of v's parent.
	 * All four edges count as inside, so with left 0 and right 48, x = 48 is a hit.
	 */
	private boolean isPointInView(View v, int localX, int localY) {
		int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
		int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);

		int left = v.getLeft() + tx;
		int right = v.getRight() + tx;
		int top = v.getTop() + ty;
		int bottom = v.getBottom() + ty;

		return (localX >= left) && (localX <= right) && (localY >= top) && (localY <= bottom);
	}

	public boolean canDragGroup(GroupViewHolder holder, int position, int localX, int localY) {
		return false;
	}

	/**
	 * A child drag passes this check only inside swipeTarget. There is no null check here, so
	 * download_child_item must contain both item_container and swipe_target.
	 */
	public boolean canDragChild(ChildViewHolder holder, int groupPosition, int childPosition, int localX, int localY) {
		ViewGroup vg = holder.itemContainer;
		View v = holder.swipeTarget;

		// Uses the same conversion into container coordinates as canExpandOrCollapseGroup. The
		// caller supplies localX and localY in the holder view's coordinates.
		int tx = vg.getLeft() + (int) (ViewCompat.getTranslationX(vg) + 0.5f);
		int ty = vg.getTop() + (int) (ViewCompat.getTranslationY(vg) + 0.5f);

		return isPointInView(v, localX - tx, localY - ty);
	}

	/**
	 * A null range is returned for every child, and the same holds for groups below.
	 */
	public ItemDraggableRange getChildDraggableRange(ChildViewHolder holder, int groupPosition, int childPosition) {
		return null;
	}

	public ItemDraggableRange getGroupDraggableRange(GroupViewHolder holder, int groupPosition) {
		return null;
	}

	/**
	 * Shared by both row types. item_container and swipe_target are looked up in whichever layout
	 * was inflated. expandState is written by setExpandStateFlags and returned by getExpandStateFlags, and it starts at 0.
	 */
	public static abstract class BaseViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
			implements com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder {
		/**
		 * Either field stays null if the inflated layout lacks that id. canExpandOrCollapseGroup
		 * allows for a null swipeTarget.
		 */
		public ViewGroup itemContainer;
		public View swipeTarget;
		private int expandState;


		public BaseViewHolder(View v) {
			super(v);
			itemContainer = (ViewGroup) v.findViewById(R.id.item_container);
			swipeTarget = v.findViewById(R.id.swipe_target);

		}

		@Override
		public int getExpandStateFlags() {
			return expandState;
		}

		@Override
		public void setExpandStateFlags(int flags) {
			expandState = flags;

		}



	}

	/**
	 * Binds only the group title, from the provider's GroupItem.
	 */
	public static class GroupViewHolder extends BaseViewHolder {
		public TextView titleText;

		public GroupViewHolder(View v) {
			super(v);
			titleText = (TextView) v.findViewById(R.id.group_title_text);

		}

	}

	/**
	 * The fields are private, but the enclosing adapter reads them directly, which Java allows for
	 * nested classes.
	 */
	public static class ChildViewHolder extends BaseViewHolder {
		private ImageView coverImage;
		private TextView titleText;
		private TextView authorText;
		private TextView percentText;
		private ProgressBar progressBar;
		private ImageButton toggleButton;
		private ImageButton deleteButton;
		private TextView statusText;


		public ChildViewHolder(View v) {
			super(v);
			coverImage = (ImageView) v.findViewById(R.id.cover_image);
			titleText = (TextView) v.findViewById(R.id.title_text);
			authorText = (TextView) v.findViewById(R.id.author_text);
			percentText = (TextView) v.findViewById(R.id.percent_text);
			progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
			toggleButton = (ImageButton) v.findViewById(R.id.toggle_button);
			deleteButton = (ImageButton) v.findViewById(R.id.delete_button);
			statusText = (TextView) v.findViewById(R.id.status_text);
		}

		/**
		 * The cancel text written here is what the toggle click handler compares against.
		 */
		public void setCancelState(Context context) {
			this.toggleButton.setImageResource(R.drawable.ic_cancel);
			this.toggleButton.setContentDescription(context.getString(R.string.cancel_description));
		}

		public void setDownloadState(Context context) {
			this.toggleButton.setImageResource(R.drawable.ic_download);
			this.toggleButton.setContentDescription(context.getString(R.string.download_description));
		}
	}
}
