/*
 * Exposes one eagerly created settings object whose nested image-loader config reads its display
 * options from ImageLoaderHelper.
 */
package melnevex.lib.v3.app;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import melnevex.lib.ImageLoaderHelper;

/** The app's settings; for now the image loader's display options. */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private final ImageLoaderConfig imageLoaderConfig = new ImageLoaderConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    public ImageLoaderConfig getImageLoaderConfig() {
        return imageLoaderConfig;
    }

    public static class ImageLoaderConfig {
        public DisplayImageOptions getDisplayOptions() {
            // Asks the helper on every call instead of caching, so it always returns the helper's
            // current default options.
            return ImageLoaderHelper.getInstance().getDefaultOptions();
        }
    }
}
