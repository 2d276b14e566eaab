/*
 * Output of AdPreparer.prepare: each resource of the ad mapped to its downloaded file, later
 * passed to AdFinder.load.
 */
package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.AdResource;
import com.elvovia.ad.internal.cache.CachedResource;

import java.util.Map;

public class LoadContext {

    public final Map<AdResource, CachedResource> resourceCache;

    public LoadContext(Map<AdResource, CachedResource> resourceCache) {
        this.resourceCache = resourceCache;
    }
}
