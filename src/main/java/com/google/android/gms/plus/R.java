package com.google.android.gms.plus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        /**
         * The plus one medium size image
         */
        public static final int ic_plusone_medium_off_client = 0x7f07013d;
        /**
         * The plus one small size image
         */
        public static final int ic_plusone_small_off_client = 0x7f07013e;
        /**
         * The plus one standard size image
         */
        public static final int ic_plusone_standard_off_client = 0x7f07013f;
        /**
         * The plus one tall size image
         */
        public static final int ic_plusone_tall_off_client = 0x7f070140;

        private drawable() {}
    }
}
