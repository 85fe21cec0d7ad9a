package com.mivorio.dev27966.app213835;

/**
 * Based on the initialization-on-demand holder idiom: the class loader
 * creates the single instance lazily and thread-safely.
 */
public final class AnalyticsSingleton {
    private AnalyticsSingleton() {
        // Prevent instantiation from outside the holder.
    }

    static final class AnalyticsSingletonHolder {
        /**
         * Created on first access to this holder, not when AnalyticsSingleton itself is loaded.
         */
        public static final AnalyticsSingleton INSTANCE = new AnalyticsSingleton();
    }
}
