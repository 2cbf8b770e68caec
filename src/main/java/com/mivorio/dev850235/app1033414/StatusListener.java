package com.mivorio.dev850235.app1033414;

import com.mivorio.dev850235.app1033414.CacheItem.CacheState;

/**
 * Told by AudioCacheMap each time the status of an entry is set, on the thread that set it.
 */
public interface StatusListener {
    void setItemStatus(String key, CacheState status);
}
