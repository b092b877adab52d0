package com.mivorio.dev585695.app703883;

/**
 * Application-wide services, created once after AppInitializer.init through its holder.
 */
final class AppServices {
    static final class Holder {
        static final AppServices INSTANCE = new AppServices();
    }
}
