package com.mivorio.dev585695.app703883;

/**
 * One entry of the audio cache: whether its file is downloaded, and its state.
 */
class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean downloaded;
    CacheState state = CacheState.NONE;

    /** A new item for a URI the cache does not hold: not downloaded, state NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
