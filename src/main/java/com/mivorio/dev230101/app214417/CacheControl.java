package com.mivorio.dev230101.app214417;

/**
 * Control over the audio cache, whose item status changes go to a CacheStatusListener.
 */
interface CacheControl {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
