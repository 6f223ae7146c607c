/*
 * Holds four string resource ids for section titles and an abstract MenuPopup that shows them as a
 * single-choice dialog. Subclasses supply the current title, which pre-checks the matching entry,
 * and receive the title the user picks.
 */
package melnevex.libv3.ui.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import melnevex.libv3.ResourceIds;

/**
 * The footer's section picker: lists the footer's section titles and reports the one picked.
 */
public class FooterArcMenus {
    private static final int[] TITLES = {ResourceIds.StringIds.footerMenuFirst, ResourceIds.StringIds.footerMenuSecond,
            ResourceIds.StringIds.footerMenuThird, ResourceIds.StringIds.footerMenuFourth};

    public abstract static class MenuPopup {
        private final Context context;
        /**
         * Null until the first show, so isShowing is false before then; each show replaces it with
         * a new dialog.
         */
        private AlertDialog dialog;

        public MenuPopup(Context context) {
            this.context = context;
        }

        public abstract String getCurrentTitle();

        public abstract void onMenuSelected(String title);

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public void show() {
            final String[] titles = new String[TITLES.length];
            // Stays -1 when no title equals the current one, which leaves every entry unchecked;
            // getCurrentTitle is called once per entry.
            int checked = -1;
            for (int i = 0; i < titles.length; i++) {
                titles[i] = context.getString(TITLES[i]);
                if (titles[i].equals(getCurrentTitle())) {
                    checked = i;
                }
            }
            dialog = new AlertDialog.Builder(context).setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The dialog closes before onMenuSelected runs, and the callback gets the
                    // title text rather than its index.
                    d.dismiss();
                    onMenuSelected(titles[which]);
                }
            }).show();
        }
    }
}
