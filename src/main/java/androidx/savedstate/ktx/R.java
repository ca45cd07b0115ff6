package androidx.savedstate.ktx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class id {
        /**
         * Used for setting and reading an SavedStateRegistryOwner from a View.
         */
        public static final int view_tree_saved_state_registry_owner = 0x7f080409;

        private id() {}
    }
}
