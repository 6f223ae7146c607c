/*
 * Builds Universal Image Loader display options. The default set comes from the shared
 * ImageLoaderHelper, while the rounded set is built fresh on each call, caches bitmaps in memory
 * and draws them through a RoundedBitmapDisplayer.
 */
package melnevex.libv3;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import melnevex.lib.ImageLoaderHelper;

/** Display options for the store's cover images. */
public class ImageOptions {
    public static DisplayImageOptions getDefaultOptions() {
        return ImageLoaderHelper.getInstance().getDefaultOptions();
    }

    /** Corners rounded by radius pixels; the placeholder shows while loading and when there is no image. */
    public static DisplayImageOptions getRoundedOptions(int radius, int placeholderResId) {
        // One resource covers all three cases, so a failed load looks the same as one still
        // loading.
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholderResId).showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(radius)).build();
    }
}
