package melnevex.libv3;

/**
 * The app's resource ids, grouped by kind: each constant is the R id of the same name.
 */
public final class ResourceIds {

    public static final class ViewIds {
        public static final int progress_bar = R.id.progress_bar;
    }
}
