/*
 * Lets the screens and the download service read and update cache entries by remote URI without
 * knowing how the index is stored. A listener set through setListener hears of state changes.
 * Playback position, download state with its byte count, path and cached flag each have their own
 * setter, so a caller changes one field without rewriting the whole CacheItem.
 */
package com.mivorio.dev540217.app737912;

import com.mivorio.dev540217.app737912.CacheItem.CacheState;

/**
 * The audio cache's index, keyed by a track's remote URI. Getters on an unknown URI return
 * defaults (never null); setters on an unknown URI create its entry.
 */
public interface CacheLoader {
    CacheItem getItem(String fromUri);

    /** Not getCacheDir: a Service implements this, and Context.getCacheDir returns a File. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setStatusAt(String fromUri, int cachedBytes, CacheState status);

    void setStatus(String fromUri, CacheState status);

    void setPath(String fromUri, String toPath);

    void setCached(String fromUri, boolean cached);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    /** A file path under the cache directory for the URI's download. */
    String generatePath(String fromUri);
}
