/*
 * Declares a callback told when a keyed cache item's state changes.
 */
package com.VelviFen;

public interface AdController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
