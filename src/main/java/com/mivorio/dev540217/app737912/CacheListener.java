/*
 * Callback through which a CacheLoader reports that a cached URI changed state.
 */
package com.mivorio.dev540217.app737912;

import com.mivorio.dev540217.app737912.CacheItem.CacheState;

public interface CacheListener {
    void onStatusChanged(String fromUri, CacheState status);
}
