/*
 * Frame view for one stored item. It inflates its layout into itself and fills the title, size and
 * cover from a UsageItemTarget. It also hands its front and delete views to an ExpandHelper.
 */
package melnevex.libv3.ui.base.storage;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.libv3.ExpandHelper;
import melnevex.libv3.ResourceIds;

/**
 * A stored item on the storage screen: cover, title, size and pin button, with a delete view
 * behind that a swipe shows.
 */
public class UsageItemView extends FrameLayout {
    private final ImageLoader imageLoader;

    public UsageItemView(Context context, ImageLoader imageLoader) {
        super(context);
        this.imageLoader = imageLoader;
        inflate(context, ResourceIds.LayoutIds.usage_item, this);
    }

    /**
     * Each call overwrites the title, size and cover, so the same view can be bound again to
     * another target; the cover comes from the target's picture path through the image loader.
     */
    public void bind(UsageItemTarget target) {
        ((TextView) findViewById(ResourceIds.ViewIds.usageItemTitle)).setText(target.getText());
        ((TextView) findViewById(ResourceIds.ViewIds.usageItemSize)).setText(target.getSizeText());
        imageLoader.displayImage(target.getPathPic(), (ImageView) findViewById(ResourceIds.ViewIds.usageItemCover));
    }

    /**
     * Both views are looked up in the layout inflated by the constructor and passed to
     * helper.bind, front first and delete second.
     */
    public void setExpandHelper(ExpandHelper helper) {
        helper.bind(getFrontView(), getDeleteView());
    }

    public View getFrontView() {
        return findViewById(ResourceIds.ViewIds.usageItemFront);
    }

    public View getDeleteView() {
        return findViewById(ResourceIds.ViewIds.usageItemDelete);
    }
}
