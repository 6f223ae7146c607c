/*
 * A list item view that inflates its own layout into itself and keeps references to its icon,
 * title, subtitle, banner, footer, badge and action button. bind fills the icon and title from
 * ItemData. The other methods toggle the subtitle, banner and action button, or restyle the banner
 * and footer backgrounds. The action button reports clicks to an ActionListener, together with the
 * title given when it was shown.
 */
package melnevex.libv3.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;

public class ItemView  extends LinearLayout {

    public interface ActionListener {
        public void onAction (View v, String title);
    }

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private RelativeLayout bannerLayout;
    private LinearLayout footerLayout;
    private TextView badgeView;

    private ActionListener actionListener;
    private ImageView actionButton;

    public ItemView (Context context) {
        super (context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // bindViews relies on when it searches itself by id.
        li.inflate(ResourceIds.LayoutIds.item_view, this, true);

        bindViews();
    }

    private void bindViews () {
        iconView = (ImageView) findViewById(ResourceIds.ViewIds.itemIcon);
        titleView = (TextView) findViewById(ResourceIds.ViewIds.itemTitle);
        subtitleView = (TextView) findViewById(ResourceIds.ViewIds.itemSubtitle);
        bannerLayout = (RelativeLayout) findViewById(ResourceIds.ViewIds.itemBanner);
        badgeView = (TextView) findViewById(ResourceIds.ViewIds.itemBadge);
        footerLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.itemFooter);

        actionButton = (ImageView) findViewById(ResourceIds.ViewIds.itemActionButton);
    }

    public void bind (ItemData item) {
        iconView.setImageResource(item.getIconResId());
        titleView.setText(item.getTitle());
    }

    public void setSubtitle (String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(VISIBLE);
    }

    public void hideSubtitle () {
        // INVISIBLE keeps the subtitle's space in the layout, whereas hideBanner uses GONE and
        // frees that space.
        subtitleView.setVisibility(INVISIBLE);
    }

    public void hideBanner () {
       bannerLayout.setVisibility(GONE);
    }
    public void showBanner () {
        bannerLayout.setVisibility(VISIBLE);
    }

    public void applyBackgroundColor () {
        int bgColor = getResources().getColor(ResourceIds.ColorIds.itemBackground);

        bannerLayout.setBackgroundColor(bgColor);
        // The banner and footer always get the same color.
        footerLayout.setBackgroundColor(bgColor);
    }

    public void applyBackgroundDrawable () {
        setBackgroundCompat(bannerLayout, getResources().getDrawable(ResourceIds.DrawableIds.item_background));
        setBackgroundCompat(footerLayout, getResources().getDrawable(ResourceIds.DrawableIds.item_background));
    }

    private void setBackgroundCompat(View v, Drawable d) {
        // setBackground exists from API 16 (JELLY_BEAN) onward; older devices use
        // setBackgroundDrawable to set the same background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }

    }

    @SuppressLint("NewApi")
    public void setActionButton (boolean show, String title) {
        if (show) {
            actionButton.setVisibility(VISIBLE);
            // The click handler captures title but reads actionListener on each click. A listener
            // set after this call still receives the clicks, and while it is null the taps are
            // ignored.
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAction(v, title);
                    }
                }
            });
        } else {
            actionButton.setVisibility(INVISIBLE);
            // Removing the click listener as well as hiding the button means a hidden button
            // cannot report an earlier title.
            actionButton.setOnClickListener(null);
        }
    }

    public void setOnActionListener (ActionListener listener) {
        this.actionListener = listener;
    }
}
