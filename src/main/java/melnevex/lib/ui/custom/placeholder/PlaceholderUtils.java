/*
 * Initialises the shared Universal Image Loader with defaults that show one placeholder drawable
 * while loading, on failure and for an empty URI, and that cache images in memory.
 */
package melnevex.lib.ui.custom.placeholder;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import melnevex.libv3.ResourceIds;

/**
 * Sets up the image loader so that every image shows a grey placeholder while it loads or when it fails.
 */
public class PlaceholderUtils {
    public static void init(Context context) {
        // Later calls return here, so the first configuration stays and init can be called from
        // several entry points.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(ResourceIds.DrawableIds.image_placeholder)
                .showImageOnFail(ResourceIds.DrawableIds.image_placeholder)
                .showImageForEmptyUri(ResourceIds.DrawableIds.image_placeholder)
                .cacheInMemory(true).build();
        // Using the application context keeps the loader singleton from holding an activity alive.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options).build());
    }
}
