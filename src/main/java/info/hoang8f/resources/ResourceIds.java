/*
 * Groups fixed integer resource identifiers into three nested holder classes: one array for
 * attributes, and two constant pairs each for layouts and views. Nothing here computes or checks
 * them.
 */
package info.hoang8f.resources;

public final class ResourceIds {
    public static final class AttrIds {
        /**
         * Each entry's position comes from its order here, so code that indexes this array depends
         * on that order.
         */
        public static final int[] ATTR_IDS = {
                /* aapt-generated IDs */
                2130772054,
                2130772055,
                2130772056,
                2130772057,
                2130772058
        };
    }

    public static final class LayoutIds {
        public static final int FIRST_ID = 2131427510;
        public static final int SECOND_ID = 2131427515;
    }

    public static final class ViewIds {
        public static final int FIRST_VIEW_ID = 2131361901;
        public static final int SECOND_VIEW_ID = 2131361902;
    }
}
