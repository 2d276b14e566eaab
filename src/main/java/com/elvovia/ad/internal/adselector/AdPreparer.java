/*
 * Downloads every resource of a selected ad before it is loaded, and gathers each local file into
 * the LoadContext that AdFinder.load hands to the AdInstance.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.cache.CachedResource;
import com.elvovia.ad.internal.context.LoadContext;
import com.elvovia.ad.internal.context.SelectedAd;
import com.elvovia.ad.internal.util.Result;

import java.util.HashMap;
import java.util.Map;

public class AdPreparer {

    public final CacheManager cacheManager;

    public AdPreparer(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /** Caches every resource of the ad; the first failure is returned. */
    public Result prepare(SelectedAd selectedAd) {
        // Keyed by AdResource instances, which compare by identity, so lookups need the very
        // objects held in the Ad's list.
        Map<AdResource, CachedResource> resourceCache = new HashMap<>();
        for (AdResource resource : selectedAd.ad.resources) {
            Result result = cacheManager.fetch(resource);
            // Stops at the first failed fetch and returns its NETWORK_ERROR or STORAGE_ERROR;
            // files already written stay on disk. An ad with no resources succeeds with an empty
            // map.
            if (!result.success) {
                return result;
            }
            resourceCache.put(resource, (CachedResource) result.value);
        }
        return Result.success(new LoadContext(resourceCache));
    }
}
