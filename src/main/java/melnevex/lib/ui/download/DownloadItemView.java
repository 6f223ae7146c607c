/*
 * Shows one download entry as a row with its cover, title and author, percent and progress bar, a
 * toggle button, a delete button and status text. bindItem fills every view from the item's
 * DownloadEvent and picks the toggle button's icon. The button's content description also serves
 * as the state that its click handler reads, and only setCancelState and setDownloadState write
 * it. The click handlers use the bound item, so bindItem must run before either button can be
 * clicked.
 */
package melnevex.lib.ui.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;
import melnevex.lib.R;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.v3.app.AppConfig;

/**
 * The constructor inflates the row layout, so this view can be created directly from code without
 * XML attributes.
 */
public class DownloadItemView extends LinearLayout {
    private DownloadItem item;
    private ImageView coverView;
    private TextView titleView;
    private TextView authorView;
    private TextView percentView;
    private ProgressBar progressBar;
    private ImageButton actionButton;
    private ImageButton deleteButton;
    private TextView statusView;
    public DownloadItemView(Context context) {
        super(context);
        // The layout is inflated with attachToRoot true, so its views become children of this
        // LinearLayout. That is why bindViews, which runs next, can find them with findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.download_item_view, this,true);
        bindViews();
    }

    private void bindViews() {
        coverView = (ImageView)findViewById(R.id.cover_image);
        titleView = (TextView)findViewById(R.id.title_text);
        authorView = (TextView)findViewById(R.id.author_text);
        percentView = (TextView)findViewById(R.id.percent_text);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        actionButton = (ImageButton)findViewById(R.id.toggle_button);
        deleteButton = (ImageButton)findViewById(R.id.delete_button);
        statusView = (TextView)findViewById(R.id.status_text);
        // Deletion waits for confirmation: the cancel callback is empty, and only confirm removes
        // the item. The item field is read when the user confirms, so it is whichever item was
        // bound last.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogs.showConfirm(getContext(), true, getContext().getString(R.string.delete_title), getContext().getString(R.string.delete_item_message)
                        , getContext().getString(R.string.dialog_confirm), getContext().getString(R.string.dialog_cancel), true, false, new AlertDialogs.CancelCallback() {
                            @Override
                            public void onCancel() {
                            }
                        }, new AlertDialogs.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                DownloadManager.getInstance().removeItem(item);

                            }
                        });
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The description is compared to the cancel text. If it matches, the row was
                // offering cancel, so the item is enqueued with false and the button switches to
                // the download icon. Otherwise the item is reset, inserted with true, and the
                // button switches to cancel.
                if(actionButton.getContentDescription().toString().equals(getContext().getString(R.string.cancel_description))) {
                    DownloadManager.getInstance().enqueue(item,false);
                    setDownloadState();
                } else {
                    item.reset();
                    DownloadManager.getInstance().insertItem(item, true);
                    setCancelState();
                }
            }
        });
    }

    /**
     * When isCurrent is true, the button shows download. Otherwise it shows cancel if getAllItems
     * contains the item by equals, and download if it does not.
     */
    public void bindItem(DownloadItem item, boolean isCurrent) {
        this.item = item;
        // The old bitmap is cleared first, so a rebound view does not show the previous cover
        // while ImageLoader fetches the new one.
        coverView.setImageBitmap(null);
        DownloadEvent event = this.item.getEvent();
        ImageLoader.getInstance().displayImage(event.getCoverUrl(), coverView
        ,AppConfig.getInstance().getImageLoaderConfig().getDisplayOptions());
        // Issue type 1 shows the event's title and author. Any other value shows the magazine name
        // and the event name.
        if(event.getMagazineIssueType() == 1) {
            titleView.setText(event.getTitle());
            authorView.setText(event.getAuthor());
        } else {
            titleView.setText(event.getMagazineName());
            authorView.setText(event.getName());
        }
        // The percent is expected to fall in 0 to 100, because the bar's max is fixed at 100. For
        // example, 42 shows "42%" and fills 42 of 100.
        percentView.setText(event.getCurrentContentPercent() + "%");
        progressBar.setMax(100);
        progressBar.setProgress(event.getCurrentContentPercent());
        if (isCurrent) {
            setDownloadState();
        } else if (DownloadManager.getInstance().getAllItems().contains(this.item)) {
            setCancelState();
        } else {
            setDownloadState();
        }
        String stateText = item.getState().toString();
        // Only LoadInteractive adds counts, and they follow the state text with no separator. For
        // example, 3 loaded of 10 appends "3/10".
        if(item.getState() == DownloadItem.DownloadState.LoadInteractive) {
            stateText += item.getLoadedCount()+"/"+item.getTotalCount();
        }
        statusView.setText(stateText);
    }
    /**
     * Sets the description to the cancel text, which the toggle click handler treats as "clicking
     * will enqueue".
     */
    private void setCancelState() {
        actionButton.setImageResource(R.drawable.ic_cancel);
        actionButton.setContentDescription(getContext().getString(R.string.cancel_description));
    }

    private void setDownloadState() {
        actionButton.setImageResource(R.drawable.ic_download);
        actionButton.setContentDescription(getContext().getString(R.string.download_description));
    }
}
