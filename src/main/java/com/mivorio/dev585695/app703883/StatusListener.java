package com.mivorio.dev585695.app703883;

/**
 * Told of every status change of a cache item.
 */
interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
