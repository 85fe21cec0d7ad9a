package com.mivorio.dev27966.app213835;

/**
 * Based on the initialization-on-demand holder idiom: the class loader
 * creates the single instance lazily and thread-safely.
 */
public final class AdSingleton {
    private AdSingleton() {
        // Prevent instantiation from outside the holder.
    }

    static final class AdSingletonHolder {
        /**
         * Created on first access to this holder, not when AdSingleton itself is loaded.
         */
        public static final AdSingleton INSTANCE = new AdSingleton();
    }
}
