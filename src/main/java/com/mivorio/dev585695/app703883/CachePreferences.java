package com.mivorio.dev585695.app703883;

import android.content.Context;

/**
 * Cache settings. There is no preference screen, so they follow from the device alone.
 */
final class CachePreferences {
    /** True once the application has started and its cache directory is available. */
    static boolean isCacheEnabled() {
        Context context = MivorioApplication.appContext;
        return context != null && context.getCacheDir() != null;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
