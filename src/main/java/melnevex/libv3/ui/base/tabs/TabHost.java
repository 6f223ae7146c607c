package melnevex.libv3.ui.base.tabs;

/**
 * The main screen that hosts the tab fragments.
 */
public interface TabHost {
}
