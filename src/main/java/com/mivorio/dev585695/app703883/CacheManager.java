package com.mivorio.dev585695.app703883;

/**
 * Access to the audio cache: per remote URI, its cache item, file path, progress and status.
 */
interface CacheManager {
    String getDirectory();

    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isCached(String uri);

    void setSaved(String uri, boolean saved);

    void setProgress(String uri, int progress);

    CacheItem.CacheState getStatus(String uri);

    void setStatus(String uri, CacheItem.CacheState state);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState state);

    void setPath(String uri, String path);

    String getPath(String uri);

    String getFileName(String uri);

    String generatePath(String uri);

    void setListener(StatusListener listener);
}
