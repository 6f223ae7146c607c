/*
 * Singleton holding display option sets for Universal Image Loader. All of them cache decoded
 * bitmaps in memory at RGB_565, and helpers check and evict a URL from the loader's disk cache.
 * The default set fades in over 250 ms and subsamples by powers of two. The others scale exactly
 * and turn disc caching off explicitly, and the sepia and stub sets show a stub image while
 * loading. Each builder gets its own Handler created when this class loads, which ties display
 * work to that thread's Looper.
 */
package melnevex.lib;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.core.decode.ObImageSepiaDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;

public class ImageLoaderHelper{

    private static ImageLoaderHelper instance = new ImageLoaderHelper();

    private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .cacheInMemory(true)
            .displayer(new FadeInBitmapDisplayer(250))
            .bitmapConfig(Bitmap.Config.RGB_565).handler(new android.os.Handler())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    private DisplayImageOptions noDiscOptions ;
    private DisplayImageOptions sepiaOptions;
    private DisplayImageOptions stubOptions;

    protected ImageLoaderHelper() {
        // Changes the built options in place so BitmapFactory may reclaim decoded pixel memory
        // under pressure. noDiscOptions and stubOptions get the same flag.
        defaultOptions.getDecodingOptions().inPurgeable = true;

        noDiscOptions = new DisplayImageOptions.Builder().
                resetViewBeforeLoading(false).
                        cacheInMemory(true)
                .cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565).handler(new android.os.Handler())
                .imageScaleType(ImageScaleType.EXACTLY).build();

        noDiscOptions.getDecodingOptions().inPurgeable = true;

        sepiaOptions =  new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.stub_image)
                .displayer(new ObImageSepiaDisplayer())
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565).handler(new android.os.Handler())
                .imageScaleType(ImageScaleType.EXACTLY).build();

        stubOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.stub_image)
                .resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565).handler(new android.os.Handler())
                .imageScaleType(ImageScaleType.EXACTLY).build();
        stubOptions.getDecodingOptions().inPurgeable = true;
    }

    public static ImageLoaderHelper getInstance() {
        return instance;
    }

    public DisplayImageOptions getDefaultOptions() {
        return defaultOptions;
    }

    public DisplayImageOptions getNoDiscOptions() {
        return noDiscOptions;
    }

    public DisplayImageOptions getStubOptions() {
        return stubOptions;
    }

    /**
     * Evicts only when a disk file exists, so a URL held only in the memory cache is left there.
     */
    public void clearCache(String url){
        if (isCached(url)){
            DiskCacheUtils.removeFromCache(url,ImageLoader.getInstance().getDiscCache());
            MemoryCacheUtils.removeFromCache(url,ImageLoader.getInstance().getMemoryCache());
        }
    }


    /**
     * Returns false for a null URL, and also when the cache maps the URL to a file that has not
     * been written yet.
     */
    public boolean isCached(String url){
        boolean result = false;
        if (url != null){
            File file = ImageLoader.getInstance().getDiscCache().get(url);
            if(file != null && file.exists()){
                result = true;
            }
        }
        return result;
    }
}
