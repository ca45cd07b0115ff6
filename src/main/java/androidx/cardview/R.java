package androidx.cardview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        /**
         * Background color for CardView.
         */
        public static final int cardBackgroundColor = 0x7f030094;
        /**
         * Corner radius for CardView.
         */
        public static final int cardCornerRadius = 0x7f030095;
        /**
         * Elevation for CardView.
         */
        public static final int cardElevation = 0x7f030096;
        /**
         * Maximum Elevation for CardView.
         */
        public static final int cardMaxElevation = 0x7f030098;
        /**
         * Whether CardView prevents its content from overlapping the rounded corners.
         */
        public static final int cardPreventCornerOverlap = 0x7f030099;
        /**
         * Whether CardView uses compat padding.
         */
        public static final int cardUseCompatPadding = 0x7f03009a;
        /**
         * Reference sets cardView style.
         */
        public static final int cardViewStyle = 0x7f03009b;
        /**
         * Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int contentPadding = 0x7f030133;
        /**
         * Bottom Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int contentPaddingBottom = 0x7f030134;
        /**
         * Left Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int contentPaddingLeft = 0x7f030136;
        /**
         * Right Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int contentPaddingRight = 0x7f030137;
        /**
         * Top Inner padding between the edges of the Card and children of the
         * CardView.
         */
        public static final int contentPaddingTop = 0x7f030139;

        private attr() {}
    }
    public static final class color {
        public static final int cardview_dark_background = 0x7f050032;
        public static final int cardview_light_background = 0x7f050033;
        public static final int cardview_shadow_end_color = 0x7f050034;
        public static final int cardview_shadow_start_color = 0x7f050035;

        private color() {}
    }
    public static final class dimen {
        /**
         * Inset to be added when calculating empty padding for the shadows.
         */
        public static final int cardview_compat_inset_shadow = 0x7f060062;
        /**
         * Default CardView elevation.
         */
        public static final int cardview_default_elevation = 0x7f060063;
        /**
         * Default CardView radius.
         */
        public static final int cardview_default_radius = 0x7f060064;

        private dimen() {}
    }
    public static final class style {
        public static final int Base_CardView = 0x7f110014;
        public static final int CardView = 0x7f110119;
        public static final int CardView_Dark = 0x7f11011a;
        public static final int CardView_Light = 0x7f11011b;

        private style() {}
    }
    /**
     * Attributes that can be used with a CardView.
     */
    public static final class styleable {
        /**
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * Background color for CardView.
         * @attr name cardBackgroundColor
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * Corner radius for CardView.
         * @attr name cardCornerRadius
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * Elevation for CardView.
         * @attr name cardElevation
         */
        public static final int CardView_cardElevation = 4;
        /**
         * Maximum Elevation for CardView.
         * @attr name cardMaxElevation
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * Whether CardView prevents its content from overlapping the rounded corners.
         * @attr name cardPreventCornerOverlap
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * Whether CardView uses compat padding.
         * @attr name cardUseCompatPadding
         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name contentPadding
         */
        public static final int CardView_contentPadding = 8;
        /**
         * Bottom Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name contentPaddingBottom
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * Left Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name contentPaddingLeft
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * Right Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name contentPaddingRight
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * Top Inner padding between the edges of the Card and children of the
         * CardView.
         * @attr name contentPaddingTop
         */
        public static final int CardView_contentPaddingTop = 12;
        /** Attributes that can be used with a CardView; the CardView_* constants index into this array. */
        public static final int[] CardView = {
            0x0101013f, 0x01010140, 0x7f030094, 0x7f030095,
            0x7f030096, 0x7f030098, 0x7f030099, 0x7f03009a,
            0x7f030133, 0x7f030134, 0x7f030136, 0x7f030137,
            0x7f030139
        };

        private styleable() {}
    }
}
