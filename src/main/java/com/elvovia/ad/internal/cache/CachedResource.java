/*
 * Path of the file that CacheManager.fetch wrote a resource into.
 */
package com.elvovia.ad.internal.cache;

public class CachedResource {

    private final String localPath;

    public CachedResource(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
