package androidx.lifecycle.ktx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class id {
        /**
         * Used for setting and reading an LifecycleOwner from a View.
         */
        public static final int view_tree_lifecycle_owner = 0x7f080408;

        private id() {}
    }
}
