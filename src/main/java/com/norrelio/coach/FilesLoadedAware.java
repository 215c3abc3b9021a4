/*
 * Callback pair for a background download: success with a cache id, or failure.
 */
package com.norrelio.coach;

interface FilesLoadedAware {
    void onFilesLoaded(String cacheId);
    void onLoadFailed();
}
