/*
 * Callbacks from the drawer; NavigationDrawerManager calls exactly one of them per click, chosen
 * by the kind of entry.
 */
package melnevex.libv3.ui.base;

/**
 * What the side drawer's entries ask of the main screen: open a web address, a named link, or an action (901..919).
 */
public interface MenuActionListener {
    void openUrl(String url);

    void openLink(String navigation);

    void onMenuAction(int action);
}
