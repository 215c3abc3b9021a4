/*
 * Holds a download run's outcome: the cache id on success, or an empty id marked unsuccessful when
 * built from an exception.
 */
package com.norrelio.coach;

class CacheResult{
    String cacheId;
    Boolean isSuccessful;

    CacheResult(Exception e) {
        this.cacheId = "";
        this.isSuccessful = false;
    }
    CacheResult(String cacheId) {
        this.cacheId = cacheId;
        this.isSuccessful = true;
    }
}
