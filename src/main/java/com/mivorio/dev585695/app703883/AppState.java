package com.mivorio.dev585695.app703883;

/**
 * Application-wide state, created once at startup through its holder.
 */
final class AppState {
    static final class Holder {
        static final AppState INSTANCE = new AppState();
    }
}
